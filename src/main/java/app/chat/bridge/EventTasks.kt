package app.chat.bridge

import media.util.AudioReleaseListener

class RoomHolder(val plugin: ChatPlugin)

class ContactInviteHolder(val plugin: ChatPlugin)

class GroupFileHolder(val plugin: ChatPlugin)

/** Sends a chat room event to Dart; the payload's "type" names the event. */
class RoomMuteTask(val holder: RoomHolder, val payload: Map<String, Any?>, val kind: Int) : Runnable {
    override fun run() = holder.plugin.channel.invokeMethod("onChatRoomChanged", payload)
}

/** Sends a contact event to Dart; the data's "type" names the event. */
class ContactInviteTask(val holder: ContactInviteHolder, val data: Map<String, Any?>, val kind: Int) : Runnable {
    override fun run() = holder.plugin.channel.invokeMethod("onContactChanged", data)
}

/** Sends a group event to Dart; the map's "type" names the event. */
class GroupFileTask(val holder: GroupFileHolder, val map: Map<String, Any?>, val kind: Int) : Runnable {
    override fun run() = holder.plugin.channel.invokeMethod("onGroupChanged", map)
}

/** Tells [listener] that its audio track has been released. */
class AudioReleaseTask(val kind: Int, val listener: AudioReleaseListener) : Runnable {
    override fun run() = listener.onAudioTrackReleased()
}
