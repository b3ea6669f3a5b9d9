package app.chat.bridge

import android.os.Looper
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMMucSharedFile
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, under Robolectric: a plugin whose Dart side prints what it gets, a few tasks
 * posted as the plugin posts them, and the main looper run. `mvn -B test -Dtest=ChatBridgeExample`
 */
@RunWith(RobolectricTestRunner::class)
class ChatBridgeExample {
    @Test fun run() {
        val plugin = ChatPlugin(MethodChannel { method, arguments -> println("Dart got $method $arguments") })
        val result = MethodChannel.Result { println("Dart got the reply $it") }
        ResultSender.post(FlutterChatTask(plugin, arrayListOf(EMMessage("m1"), EMMessage("m2")), result, "imported"))
        ResultSender.post(FlutterEventTask(50, 0, MessageHolder(plugin), "m1"))
        ResultSender.post(FlutterChatTask(GroupFileHolder(plugin), "group1", EMMucSharedFile("f1", "notes.txt", "alice", 1024L), 9))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
