/*
 * Stand-in for the chat SDK's callbacks: the SDK can't be had here.
 */
package com.hyphenate

interface EMCallBack {
    fun onSuccess()
    fun onError(code: Int, error: String?)
}

interface EMValueCallBack<T> {
    fun onSuccess(value: T)
    fun onError(code: Int, error: String?)
}
