/*
 * Stand-in for the chat SDK's client and user info: the SDK and its server can't be had here. The
 * state is kept in memory and each call answers from it through its callback.
 */
package com.hyphenate.chat

import com.hyphenate.EMCallBack
import com.hyphenate.EMValueCallBack

class EMClient private constructor() {
    private val chatManager = EMChatManager()
    private val userInfoManager = EMUserInfoManager()
    var currentUser: String? = null

    fun chatManager() = chatManager

    fun userInfoManager() = userInfoManager

    companion object {
        private val instance = EMClient()

        fun getInstance() = instance

        /** Signs the client in as [userName]; an empty name is refused. */
        fun a(client: EMClient, userName: String, callback: EMCallBack) {
            if (userName.isEmpty()) return callback.onError(400, "empty user name")
            client.currentUser = userName
            callback.onSuccess()
        }
    }
}

class EMUserInfo {
    var userId: String? = null
    var nickname: String? = null
}

class EMUserInfoManager {
    /** Takes [info] as the signed-in user's own info; an empty nickname is refused. */
    fun updateOwnInfo(info: EMUserInfo, callback: EMValueCallBack<EMUserInfo>) {
        if (info.nickname.isNullOrEmpty()) return callback.onError(400, "empty nickname")
        info.userId = EMClient.getInstance().currentUser
        callback.onSuccess(info)
    }
}
