package app.chat.bridge

import android.os.Handler
import android.os.Looper
import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMUserInfo
import io.flutter.plugin.common.MethodChannel

/**
 * Runs tasks on the main looper, where Flutter channel replies and events must be sent.
 */
object ResultSender {
    fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }

    /** Answers Dart with {key: value} (an empty map for a null value) through state 11. */
    fun reply(key: String?, value: Any?, result: MethodChannel.Result) {
        post(FlutterChatTask(value, key, result, 11))
    }
}

class SimpleResultHolder(val result: MethodChannel.Result)

open class ErrorResultHolder(val result: MethodChannel.Result)

class UserInfoHolder

/**
 * Hears the SDK's answer to updateOwnInfo: the stored info goes back to Dart under [key], an
 * error as FlutterEventTask's error reply.
 */
class UserInfoCallback(result: MethodChannel.Result, private val key: String, private val info: EMUserInfo) :
    ErrorResultHolder(result), EMValueCallBack<EMUserInfo> {
    override fun onSuccess(value: EMUserInfo) {
        ResultSender.reply(key, hashMapOf("userId" to info.userId, "nickname" to info.nickname), result)
    }

    override fun onError(code: Int, error: String?) {
        ResultSender.post(FlutterEventTask(code, 7, this, error))
    }
}
