/*
 * Runs the chat bridge's tasks directly under Robolectric and checks what reaches Dart: channel
 * calls are collected in calls, and replies in replies. Posted events and replies wait on the main
 * looper, so those tests assert that nothing has arrived before idle() and check the order
 * afterwards. Message success, error and progress reports are checked right after run, with no
 * looper pass. SDK-side tasks answer through Answers, which logs values, Unit or error codes in
 * the order they come.
 */
package app.chat.bridge

import android.os.Looper
import com.hyphenate.EMCallBack
import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMChatThread
import com.hyphenate.chat.EMChatThreadManager
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMFileMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMMucSharedFile
import com.hyphenate.chat.EMUserInfo
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records what the chat SDK answers: values, Unit for a plain success, the code of an error. */
class Answers<T> : EMValueCallBack<T>, EMCallBack {
    /**
     * Answers are kept in arrival order, so one instance can be shared by several calls and
     * checked as a single list.
     */
    val got = ArrayList<Any?>()
    override fun onSuccess(value: T) { got.add(value) }
    override fun onSuccess() { got.add(Unit) }
    /**
     * Only the code is kept and the error text is dropped, so assertions compare numbers.
     */
    override fun onError(code: Int, error: String?) { got.add(code) }
}

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * Each channel invocation as (method, arguments), in the order the Dart side received them.
     */
    private val calls = ArrayList<Pair<String, Any?>>()
    private val replies = ArrayList<Any?>()
    private val plugin = ChatPlugin(MethodChannel { method, arguments -> calls.add(method to arguments) })
    private val result = MethodChannel.Result { replies.add(it) }
    private val manager = EMClient.getInstance().chatManager()

    /**
     * Runs every task queued on the Robolectric main looper, where posted replies and events are
     * sent.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun importRepliesOnTheMainLooperOnceTheMessagesAreIn() {
        val message = EMMessage("imported-2")
        // Importing both messages answers {imported: true}, but the reply is posted, so replies
        // stays empty until the looper runs.
        FlutterChatTask(plugin, arrayListOf(EMMessage("imported-1"), message), result, "imported").run()
        assertTrue(replies.isEmpty())
        idle()
        assertEquals(listOf(mapOf("imported" to true)), replies)
        val found = Answers<EMMessage>()
        // 17 with an id looks the message up through manager; getting back the very object
        // imported shows the import stored it there.
        FlutterChatTask(manager, "imported-2", found, 17).run()
        assertEquals(listOf(message), found.got)
    }

    @Test fun sentMessagesReportSuccessWithTheLocalId() {
        // Holders with 1 and 2, each given a message and a local id, each send one
        // onMessageSuccess carrying the converted message and that id.
        FlutterChatTask(MessageHolder(plugin), EMMessage("s1"), "local-1", 1).run()
        FlutterChatTask(ChatMessageHolder(plugin), EMMessage("s2"), "local-2", 2).run()
        // Plain messages have no body, so the converted map has null for fileName and
        // downloadStatus.
        val sent = listOf(1, 2).map {
            "onMessageSuccess" to mapOf("message" to mapOf("msgId" to "s$it", "fileName" to null, "downloadStatus" to null), "localId" to "local-$it")
        }
        assertEquals(sent, calls)
    }

    @Test fun failedFileMessagesReportTheFailedStatus() {
        val holders = listOf(FileMessageHolder(plugin), ImageMessageHolder(plugin), VideoMessageHolder(plugin), VoiceMessageHolder(plugin))
        // States 3 to 6 pair with the file, image, video and voice holders; each failure carries
        // the error map {code: 500}.
        holders.forEachIndexed { i, holder -> FlutterChatTask(holder, EMMessage("f$i", EMFileMessageBody("a.bin")), hashMapOf("code" to 500), 3 + i).run() }
        val reports = calls.map { it.second as Map<*, *> }
        assertEquals(List(4) { "onMessageError" }, calls.map { it.first })
        // Only image and voice are marked autoDownload, the bodies the SDK fetches by itself.
        assertEquals(listOf(false, true, false, true), reports.map { (it["message"] as Map<*, *>)["autoDownload"] })
        // The report shows FAILED, not the body's initial PENDING, with autoDownload added next to
        // the converted fields.
        assertEquals(mapOf("msgId" to "f0", "fileName" to "a.bin", "downloadStatus" to "FAILED", "autoDownload" to false), reports[0]["message"])
        // For file messages, localId is the message's own id, f0 to f3.
        assertEquals(listOf("f0", "f1", "f2", "f3"), reports.map { it["localId"] })
        assertEquals(mapOf("code" to 500), reports[3]["error"])
    }

    @Test fun listenerEventsReachDartOnTheMainLooper() {
        FlutterChatTask(RoomHolder(plugin), "room1", mapOf("u1" to 60L), 7).run()
        FlutterChatTask(ContactInviteHolder(plugin), "u2", "hi", 8).run()
        FlutterChatTask(GroupFileHolder(plugin), "g1", EMMucSharedFile("f1", "a.txt", "u3", 3L), 9).run()
        // All three events are posted, so nothing has reached Dart before idle.
        assertTrue(calls.isEmpty())
        idle()
        val file = mapOf("fileId" to "f1", "fileName" to "a.txt", "owner" to "u3", "fileSize" to 3L)
        // Each payload gets a type naming the event, the id of its room, contact or group, and its
        // data; the shared file arrives in FileConverter's map form.
        assertEquals(listOf(
            "onChatRoomChanged" to mapOf("type" to "onRoomMuteListAdded", "roomId" to "room1", "mutes" to mapOf("u1" to 60L)),
            "onContactChanged" to mapOf("type" to "onContactInvited", "userId" to "u2", "reason" to "hi"),
            "onGroupChanged" to mapOf("type" to "onGroupSharedFileAdded", "groupId" to "g1", "sharedFile" to file)
        ), calls)
    }

    @Test fun ownInfoUpdateRepliesTheStoredInfo() {
        // The sign-in with 20 comes first; the reply below has userId me even though the info
        // given sets only the nickname.
        FlutterChatTask(EMClient.getInstance(), "me", Answers<Unit>(), 20).run()
        // UserInfoHolder with a result, a key and an info updates the user's own info, and the
        // reply comes back as {info: {userId, nickname}}.
        FlutterChatTask(UserInfoHolder(), result, "info", EMUserInfo().apply { nickname = "Me" }).run()
        idle()
        assertEquals(listOf(mapOf("info" to mapOf("userId" to "me", "nickname" to "Me"))), replies)
    }

    @Test fun errorsReachDartAsErrorReplies() {
        // An info without a nickname is refused with 400 and "empty nickname"; per the assertion,
        // this reply lands in replies after the next line's.
        FlutterChatTask(UserInfoHolder(), result, "info", EMUserInfo()).run()
        // 6 with a simple result holder turns the code and text into {error: {code, description}}.
        FlutterEventTask(3, 6, SimpleResultHolder(result), "down").run()
        idle()
        assertEquals(listOf(
            mapOf("error" to mapOf("code" to 3, "description" to "down")),
            mapOf("error" to mapOf("code" to 400, "description" to "empty nickname"))
        ), replies)
    }

    @Test fun keyedReplyOfNothingIsAnEmptyMap() {
        // A null value with a key still answers, but with an empty map, not {key: null}.
        ResultSender.reply("key", null, result)
        idle()
        assertEquals(listOf(emptyMap<String, Any>()), replies)
    }

    @Test fun sdkEntriesAnswerFromTheStoredState() {
        val message = EMMessage("x1")
        manager.importMessages(listOf(message))
        val messages = Answers<EMMessage>()
        // Finding x1, deleting it through a new message with the same id, then finding it again
        // gives the stored message twice and then 404.
        FlutterChatTask(manager, "x1", messages, 17).run()
        FlutterChatTask(manager, EMMessage("x1"), messages, 18).run()
        FlutterChatTask(manager, "x1", messages, 17).run()
        assertEquals(listOf(message, message, 404), messages.got)

        val threads = Answers<EMChatThread>()
        // A thread keeps its member list; an empty list is refused with 400.
        FlutterChatTask(EMChatThreadManager(), listOf("a", "b"), threads, 19).run()
        FlutterChatTask(EMChatThreadManager(), emptyList<String>(), threads, 19).run()
        assertEquals(listOf("a", "b"), (threads.got[0] as EMChatThread).members)
        assertEquals(400, threads.got[1])

        val signIn = Answers<Unit>()
        FlutterChatTask(EMClient.getInstance(), "me", signIn, 20).run()
        // Signing in with an empty user id fails with 400.
        FlutterChatTask(EMClient.getInstance(), "", signIn, 20).run()
        assertEquals(listOf(Unit, 400), signIn.got)
    }

    @Test fun progressUpdatesCarryTheLocalId() {
        FlutterEventTask(10, 0, MessageHolder(plugin), "l0").run()
        FlutterEventTask(20, 1, ChatMessageHolder(plugin), "l1").run()
        // Progress reports carry the progress value and a local id: the string given for states 0
        // and 1, and the message's own id for the file holders with 2 to 5.
        listOf(FileMessageHolder(plugin), ImageMessageHolder(plugin), VideoMessageHolder(plugin), VoiceMessageHolder(plugin))
            .forEachIndexed { i, holder -> FlutterEventTask(30 + i, 2 + i, holder, EMMessage("m$i")).run() }
        assertEquals(List(6) { "onMessageProgressUpdate" }, calls.map { it.first })
        assertEquals(listOf(10 to "l0", 20 to "l1", 30 to "m0", 31 to "m1", 32 to "m2", 33 to "m3"),
            calls.map { (it.second as Map<*, *>).let { map -> map["progress"] to map["localId"] } })
    }
}
