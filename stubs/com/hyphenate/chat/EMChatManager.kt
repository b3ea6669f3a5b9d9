/*
 * Stand-in for the chat SDK's messages, chat manager and threads: the SDK and its server can't be
 * had here. Imported messages are kept in memory.
 */
package com.hyphenate.chat

import com.hyphenate.EMValueCallBack

class EMFileMessageBody(val fileName: String) {
    var downloadStatus = EMDownloadStatus.PENDING

    enum class EMDownloadStatus { PENDING, FAILED }
}

class EMMessage(val msgId: String, val body: EMFileMessageBody? = null)

class EMMucSharedFile(val fileId: String, val fileName: String, val fileOwner: String, val fileSize: Long)

class EMChatManager {
    private val messages = LinkedHashMap<String, EMMessage>()

    fun importMessages(list: List<EMMessage>) = list.forEach { messages[it.msgId] = it }

    companion object {
        /** Finds an imported message by its id. */
        fun o(manager: EMChatManager, msgId: String, callback: EMValueCallBack<EMMessage>) =
            answer(manager.messages[msgId], msgId, callback)

        /** Deletes a stored message and answers it. */
        fun d(manager: EMChatManager, message: EMMessage, callback: EMValueCallBack<EMMessage>) =
            answer(manager.messages.remove(message.msgId), message.msgId, callback)

        private fun answer(found: EMMessage?, msgId: String, callback: EMValueCallBack<EMMessage>) =
            if (found == null) callback.onError(404, "no message $msgId") else callback.onSuccess(found)
    }
}

class EMChatThread(val members: List<String>)

class EMChatThreadManager {
    companion object {
        /** Opens a thread among the given members; a thread needs at least one. */
        fun a(manager: EMChatThreadManager, members: List<String>, callback: EMValueCallBack<EMChatThread>) {
            if (members.isEmpty()) return callback.onError(400, "no members")
            callback.onSuccess(EMChatThread(members.toList()))
        }
    }
}
