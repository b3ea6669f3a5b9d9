/*
 * Stand-in for the chat SDK's logger: the SDK can't be had here. It writes to Android's log.
 */
package com.hyphenate.util

import android.util.Log

object EMLog {
    fun e(tag: String, message: String?) {
        Log.e(tag, message ?: "")
    }
}
