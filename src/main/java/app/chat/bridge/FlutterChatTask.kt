/*
 * Packs a task kind and up to three untyped operands into one Runnable. This lets chat SDK calls,
 * Flutter channel replies and events, media queue updates, view-transition cleanup, audio release
 * and byte writes all be posted to a thread or handler as plain Runnables. A constructor fixes
 * state, target, value and extra once. run then switches on state and casts each operand back to
 * the type that branch expects, so a caller must pass operands matching the chosen state or run
 * throws a ClassCastException. Most branches either forward to the Hyphenate SDK or build a
 * HashMap and hand it to a MethodChannel.
 */
package app.chat.bridge

import android.graphics.Rect
import android.media.AudioTrack
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentHolder
import androidx.fragment.app.PendingEffect
import androidx.fragment.app.TransitionDispatch
import androidx.fragment.app.TransitionSupport
import app.convert.FileConverter
import app.session.ChatRequest
import app.session.ChatSessionHolder
import app.session.SessionState
import app.session.WriterHolder
import app.util.MapBuilder
import com.hyphenate.EMCallBack
import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMChatManager
import com.hyphenate.chat.EMChatThread
import com.hyphenate.chat.EMChatThreadManager
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMFileMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMMucSharedFile
import com.hyphenate.chat.EMUserInfo
import io.flutter.plugin.common.MethodChannel
import media.analytics.QueueTracker
import media.audio.AudioOutput
import media.collect.FrozenList
import media.collect.SourceFlow
import media.player.SessionHost
import media.source.RequestParams
import media.util.AudioReleaseListener
import java.util.ArrayList
import java.util.HashMap

/**
 * Runnable that performs one of several queued tasks, selected by [state].
 */
class FlutterChatTask : Runnable {
    /**
     * Selects the branch run executes; 0 through 21 have their own branch and any other value
     * falls through to the byte-writing branch.
     */
    val state: Int
    /**
     * The operands are untyped and their meaning changes per state; for example, target is the
     * message list for 0 but the EMUserInfo for 10.
     */
    val target: Any?
    val value: Any?
    val extra: Any?

    constructor(plugin: ChatPlugin?, messages: ArrayList<*>?, result: MethodChannel.Result?, imported: String?) {
        this.state = 0
        this.target = messages
        this.value = result
        this.extra = imported
    }
    /**
     * Fixes state 10, an own-profile update; the holder argument is not stored.
     */
    constructor(holder: UserInfoHolder?, result: MethodChannel.Result?, key: String?, info: EMUserInfo?) {
        this.state = 10
        this.value = result
        this.extra = key
        this.target = info
    }
    /**
     * The caller picks state and must order the operands to match the casts in that state's
     * branch.
     */
    constructor(target: Any?, value: Any?, extra: Any?, state: Int) {
        this.state = state
        this.target = target
        this.value = value
        this.extra = extra
    }
    /**
     * Typing extra as String makes Kotlin choose this overload over the Any? one whenever a String
     * is passed second; the fields end up the same.
     */
    constructor(target: Any?, extra: String?, value: Any?, state: Int) {
        this.state = state
        this.target = target
        this.extra = extra
        this.value = value
    }
    override fun run() {
        when (state) {
            0 -> {
                // The reply is sent only after importMessages returns; if the import throws, no
                // reply reaches the Dart side.
                val messages = target as ArrayList<EMMessage>
                val result = value as MethodChannel.Result
                val imported = extra as String?
                EMClient.getInstance().chatManager().importMessages(messages)
                ResultSender.reply(imported, true, result)
            }
            1 -> {
                val holder = target as MessageHolder
                val message = value as EMMessage
                val localId = extra as String?
                val arguments = HashMap<String, Any?>()
                // States 1 and 2 differ only in holder type; both report a sent message with its
                // converted map and the caller's local id.
                arguments["message"] = MessageConverter.convert(message)
                arguments["localId"] = localId
                holder.host.channel.invokeMethod("onMessageSuccess", arguments)
            }
            2 -> {
                val holder = target as ChatMessageHolder
                val message = value as EMMessage
                val localId = extra as String?
                val arguments = HashMap<String, Any?>()
                arguments["message"] = MessageConverter.convert(message)
                arguments["localId"] = localId
                holder.host.channel.invokeMethod("onMessageSuccess", arguments)
            }
            3 -> {
                val holder = target as FileMessageHolder
                val message = value as EMMessage
                val error = extra as HashMap<*, *>?
                val arguments = HashMap<String, Any?>()
                // Every failure branch reports the status FAILED and uses msgId as localId; the
                // boolean is false for file and video and true for image and voice.
                arguments["message"] = ChatPlugin.toMessageMap(EMFileMessageBody.EMDownloadStatus.FAILED, message, false)
                arguments["localId"] = message.msgId
                arguments["error"] = error
                holder.plugin.channel.invokeMethod("onMessageError", arguments)
            }
            4 -> {
                val holder = target as ImageMessageHolder
                val message = value as EMMessage
                val error = extra as HashMap<*, *>?
                val arguments = HashMap<String, Any?>()
                arguments["message"] = ChatPlugin.toMessageMap(EMFileMessageBody.EMDownloadStatus.FAILED, message, true)
                arguments["localId"] = message.msgId
                arguments["error"] = error
                holder.plugin.channel.invokeMethod("onMessageError", arguments)
            }
            5 -> {
                val holder = target as VideoMessageHolder
                val message = value as EMMessage
                val error = extra as HashMap<*, *>?
                val arguments = HashMap<String, Any?>()
                arguments["message"] = ChatPlugin.toMessageMap(EMFileMessageBody.EMDownloadStatus.FAILED, message, false)
                arguments["localId"] = message.msgId
                arguments["error"] = error
                holder.plugin.channel.invokeMethod("onMessageError", arguments)
            }
            6 -> {
                val holder = target as VoiceMessageHolder
                val message = value as EMMessage
                val error = extra as HashMap<*, *>?
                val arguments = HashMap<String, Any?>()
                arguments["message"] = ChatPlugin.toMessageMap(EMFileMessageBody.EMDownloadStatus.FAILED, message, true)
                arguments["localId"] = message.msgId
                arguments["error"] = error
                holder.plugin.channel.invokeMethod("onMessageError", arguments)
            }
            7 -> {
                val holder = target as RoomHolder
                val roomId = extra as String?
                val mutes = value as Map<*, *>?
                val payload = HashMap<String, Any?>()
                payload["roomId"] = roomId
                payload["mutes"] = mutes
                // The event name travels inside the payload, and this branch only assembles data,
                // leaving dispatch to a RoomMuteTask posted with kind 5.
                payload["type"] = "onRoomMuteListAdded"
                ResultSender.post(RoomMuteTask(holder, payload, 5))
            }
            8 -> {
                val holder = target as ContactInviteHolder
                val userId = extra as String?
                val reason = value as String?
                val data = MapBuilder.of("type", "onContactInvited", "userId", userId)
                data["reason"] = reason
                ResultSender.post(ContactInviteTask(holder, data, 4))
            }
            9 -> {
                val holder = target as GroupFileHolder
                val groupId = extra as String?
                val file = value as EMMucSharedFile
                val map = MapBuilder.of("type", "onGroupSharedFileAdded", "groupId", groupId)
                // The shared file is flattened by FileConverter before the map is posted with kind
                // 17.
                map["sharedFile"] = FileConverter.sharedFileToMap(file)
                ResultSender.post(GroupFileTask(holder, map, 17))
            }
            10 -> {
                val result = value as MethodChannel.Result
                val updateKey = extra as String
                val info = target as EMUserInfo
                // No reply is sent here; UserInfoCallback receives the result, key and info, so
                // the Dart side hears back only when updateOwnInfo calls it.
                val callback = UserInfoCallback(result, updateKey, info)
                EMClient.getInstance().userInfoManager().updateOwnInfo(info, callback)
            }
            11 -> {
                val reply = target
                val popKey = extra as String?
                val result = value as MethodChannel.Result
                // When target is null the Dart side gets an empty map; otherwise target is stored
                // under popKey, which may itself be null.
                val payload = HashMap<String?, Any?>()
                when {
                    reply != null -> payload[popKey] = reply
                }
                result.success(payload)
            }
            12 -> {
                val holder = target as SessionHost
                val sources = value as SourceFlow
                val sourceRequest = extra as RequestParams?
                val group = holder.collector
                val sourceList = sources.periods()
                val loader = group.queueTracker
                val player = group.player
                // The queue is replaced by an immutable copy of the new periods, and a non-empty
                // list makes its first period the playing one and sourceRequest the reading one.
                loader.queue = FrozenList.copyOf(sourceList)
                when {
                    sourceList.isNotEmpty() -> {
                        loader.playingPeriod = sourceList[0]
                        // sourceRequest must be non-null whenever the list is non-empty, or this
                        // throws.
                        loader.readingPeriod = sourceRequest!!
                    }
                }
                when {
                    // A current period is looked up only when none is set, so an existing one is
                    // kept even after the queue is replaced.
                    loader.currentPeriod == null -> loader.currentPeriod = QueueTracker.findCurrentPeriod(player, loader.queue, loader.playingPeriod, loader.period)
                }
                // Timelines are refreshed last so they see the queue and periods set above.
                loader.updateTimelines(player.currentTimeline())
            }
            13 -> {
                val parent = target as ViewGroup
                val animating = value as View
                val pending = extra as PendingEffect
                // The parent ends the view's transition before pending is passed on.
                parent.endViewTransition(animating)
                pending.info.operation.completeEffect(pending)
            }
            14 -> {
                val enterWrapper = target as FragmentHolder
                val exitWrapper = value as FragmentHolder
                val dispatch = extra as TransitionDispatch
                val entering = enterWrapper.fragment
                val exiting = exitWrapper.fragment
                val inPop = dispatch.isPop
                val sharedElements = dispatch.sharedElements
                when {
                    inPop -> exiting.getEnterTransitionCallback()
                    else -> entering.getEnterTransitionCallback()
                }?.onSharedElementEnd(ArrayList(sharedElements.keys), ArrayList(sharedElements.values), null)
            }
            15 -> {
                val observed = value as View
                val position = extra as Rect
                TransitionSupport.getBoundsOnScreen(observed, position)
            }
            16 -> {
                val audioTrack = target as AudioTrack
                val streamHandler = value as Handler
                val releaseCallback = extra as AudioReleaseListener
                // flush precedes release; the finally block runs even if either call throws, so
                // the listener notice and the pending count are always handled.
                try {
                    audioTrack.flush()
                    audioTrack.release()
                }
                finally {
                    when {
                        // The listener task is posted only while the handler's looper thread is
                        // alive, since a dead thread would never run it.
                        streamHandler.looper.thread.isAlive -> streamHandler.post(AudioReleaseTask(13, releaseCallback))
                    }
                    // The shared release executor is shut down once no release is pending.
                    synchronized(AudioOutput.releaseLock) {
                        // Decrementing and testing under one lock means exactly one release sees
                        // zero; with a count of 2, the first leaves 1 and the second reaches 0.
                        val remaining = --AudioOutput.pendingReleaseCount
                        when (remaining) {
                            0 -> {
                                AudioOutput.releaseExecutor!!.shutdown()
                                // Clearing the field means it reads null whenever no release is
                                // pending.
                                AudioOutput.releaseExecutor = null
                            }
                        }
                    }
                }
            }
            // States 17 to 20 pass their operands straight to static SDK members, in call orders
            // that differ from field order; state 17, for instance, passes extra before value.
            17 -> {
                EMChatManager.o(target as EMChatManager, extra as String, value as EMValueCallBack<EMMessage>)
            }
            18 -> {
                EMChatManager.d(target as EMChatManager, value as EMMessage, extra as EMValueCallBack<EMMessage>)
            }
            19 -> {
                EMChatThreadManager.a(target as EMChatThreadManager, value as List<String>, extra as EMValueCallBack<EMChatThread>)
            }
            20 -> {
                EMClient.a(target as EMClient, extra as String, value as EMCallBack)
            }
            21 -> {
                val holder = target as ChatSessionHolder
                val sessionKey = extra as String?
                val request = value as ChatRequest
                // The owner's state must be a SessionState, and its sessionKey is set before any
                // entry is built.
                val response = holder.owner.state as SessionState
                val callback = response.controller
                response.sessionKey = sessionKey
                val prepared = request.buildEntry()
                // A null entry leaves the registry and the dirty flag untouched, but refresh still
                // runs after the key change either way.
                if (prepared != null) {
                    callback.registry.pending.items.put(request.entryKey(), prepared)
                    callback.dirty = true
                }
                callback.refresh()
            }
            else -> {
                // Any state outside 0 to 21 lands here and needs a WriterHolder target and a
                // ByteArray value.
                val holder = target as WriterHolder
                val payload = value as ByteArray?
                try {
                    holder.output.write(payload)
                }
                catch (exception: Exception) {
                    // write failures are ignored
                }
            }
        }
    }
}
