/*
 * Runs session and store tasks without a looper and checks their effects on plain in-memory
 * objects.
 */
package app.chat.bridge

import app.session.ChatRequest
import app.session.ChatSessionHolder
import app.session.SessionController
import app.session.SessionOwner
import app.session.SessionState
import app.session.WriterHolder
import app.store.IndexedValueHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

class SessionStoreJobsTest {
    private val controller = SessionController()
    private val state = SessionState(controller)
    /**
     * Chains holder to owner, state and controller, so one task can set the state's session key
     * and the controller's entries.
     */
    private val holder = ChatSessionHolder(SessionOwner(state))

    @Test fun requestEntryIsAppliedUnderItsKey() {
        // 21 sets the session key and registers the request's entry under its key. The entry ends
        // up in entries, with pending empty and dirty false, as refresh leaves them.
        FlutterChatTask(holder, "s1", ChatRequest("chat", "entry"), 21).run()
        assertEquals("s1", state.sessionKey)
        assertEquals(mapOf("chat" to "entry"), controller.entries)
        assertTrue(controller.registry.pending.items.isEmpty())
        assertFalse(controller.dirty)
    }

    @Test fun requestWithoutEntryLeavesTheRegistryAlone() {
        // A null entry still sets the session key but adds nothing.
        FlutterChatTask(holder, "s2", ChatRequest("chat", null), 21).run()
        assertEquals("s2", state.sessionKey)
        assertTrue(controller.entries.isEmpty())
        assertTrue(controller.registry.pending.items.isEmpty())
    }

    @Test fun otherStatesWriteTheBytes() {
        val output = ByteArrayOutputStream()
        // With state 99, the bytes are written to the holder's stream.
        FlutterChatTask(WriterHolder(output), byteArrayOf(1, 2), null, 99).run()
        assertArrayEquals(byteArrayOf(1, 2), output.toByteArray())
    }

    @Test fun failingWriteIsIgnored() {
        val closed = object : OutputStream() {
            override fun write(b: Int) = throw IOException("closed")
        }
        // The IOException from the stream does not escape run; the test passes by not throwing.
        FlutterChatTask(WriterHolder(closed), byteArrayOf(1), null, 99).run()
    }

    @Test fun otherTargetsStoreTheValueByIndex() {
        val store = IndexedValueHolder()
        // With an IndexedValueHolder, the first number is the index, and the value is stored as
        // given, null included.
        FlutterEventTask(3, 99, store, "value").run()
        FlutterEventTask(4, 99, store, null).run()
        assertEquals(mapOf(3 to "value", 4 to null), store.store)
    }
}
