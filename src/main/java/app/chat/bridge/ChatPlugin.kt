package app.chat.bridge

import com.hyphenate.chat.EMFileMessageBody
import com.hyphenate.chat.EMMessage
import io.flutter.plugin.common.MethodChannel

/**
 * The plugin's side of the Flutter channel: every event and message report goes to Dart over
 * [channel].
 */
class ChatPlugin(val channel: MethodChannel) {
    companion object {
        /**
         * Puts [status] on the message's file body and converts the message; [autoDownload] is
         * true for the image and voice bodies that the SDK fetches by itself.
         */
        fun toMessageMap(status: EMFileMessageBody.EMDownloadStatus, message: EMMessage, autoDownload: Boolean): HashMap<String, Any?> {
            message.body?.downloadStatus = status
            val map = MessageConverter.convert(message)
            map["autoDownload"] = autoDownload
            return map
        }
    }
}

object MessageConverter {
    fun convert(message: EMMessage) = hashMapOf<String, Any?>(
        "msgId" to message.msgId,
        "fileName" to message.body?.fileName,
        "downloadStatus" to message.body?.downloadStatus?.name
    )
}

class MessageHolder(val host: ChatPlugin)

class ChatMessageHolder(val host: ChatPlugin)

class FileMessageHolder(val plugin: ChatPlugin)

class ImageMessageHolder(val plugin: ChatPlugin)

class VideoMessageHolder(val plugin: ChatPlugin)

class VoiceMessageHolder(val plugin: ChatPlugin)
