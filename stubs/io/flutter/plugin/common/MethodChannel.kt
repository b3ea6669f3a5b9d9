/*
 * Stand-in for Flutter's MethodChannel: the Flutter engine can't be had here. The Dart side is the
 * handler that whoever makes the channel gives it; each call goes straight to that handler.
 */
package io.flutter.plugin.common

class MethodChannel(private val dart: (method: String, arguments: Any?) -> Unit) {
    fun invokeMethod(method: String, arguments: Any?) = dart(method, arguments)

    fun interface Result {
        fun success(result: Any?)
    }
}
