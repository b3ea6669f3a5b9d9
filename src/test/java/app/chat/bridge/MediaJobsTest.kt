/*
 * Checks three kinds of media task: replacing a QueueTracker's periods from a source, releasing
 * audio tracks through AudioOutput's shared executor, and handing events to listener
 * registrations. The player's timeline is [a, b] at index 1, so uid b is current. The release
 * tests poll AudioOutput's executor field under its lock, because the release happens on another
 * thread.
 */
package app.chat.bridge

import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import media.analytics.QueueTracker
import media.audio.AudioOutput
import media.collect.SourceFlow
import media.player.MediaPlayerImpl
import media.player.PlaybackCollector
import media.player.SessionHost
import media.source.RequestParams
import media.util.AudioReleaseListener
import media.util.ListenerEvent
import media.util.Registration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private val first = RequestParams("a")
    private val second = RequestParams("b")
    private val tracker = QueueTracker()
    /**
     * With the timeline a, b at index 1, findCurrentPeriod looks up uid b and so picks second.
     */
    private val host = SessionHost(PlaybackCollector(tracker, MediaPlayerImpl(listOf("a", "b"), 1)))
    private val handler = Handler(Looper.getMainLooper())

    private fun track() = AudioTrack.Builder().setBufferSizeInBytes(4096).build()

    @Test fun newPeriodsReplaceTheQueueAndFindTheCurrentOne() {
        val periods = arrayListOf(first, second)
        // 12 with a host, a flow and a period copies the periods into the queue. Playing becomes
        // the first period, reading the one given, and current the one the player is on; each of
        // them gets the timeline.
        FlutterChatTask(host, SourceFlow(periods), second, 12).run()
        // Clearing the list afterwards shows that the queue holds its own copy.
        periods.clear()
        assertEquals(listOf(first, second), tracker.queue)
        assertSame(first, tracker.playingPeriod)
        assertSame(second, tracker.readingPeriod)
        assertSame(second, tracker.currentPeriod)
        assertEquals(listOf("a", "b"), tracker.timelines[first])
    }

    @Test fun emptyPeriodListKeepsThePeriodsSet() {
        tracker.playingPeriod = first
        tracker.currentPeriod = first
        // An empty flow empties the queue but leaves the earlier playing and current periods in
        // place.
        FlutterChatTask(host, SourceFlow(emptyList()), null, 12).run()
        assertTrue(tracker.queue.isEmpty())
        assertSame(first, tracker.playingPeriod)
        assertSame(first, tracker.currentPeriod)
    }

    @Test fun releaseRunsOffThreadAndTellsTheListener() {
        var told = 0
        // releaseAsync creates the executor if none exists and counts the release as pending.
        AudioOutput.releaseAsync(track(), handler) { told++ }
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to five seconds for the release thread to clear the executor, reading the field
        // under releaseLock, the lock releaseAsync writes it under.
        while (synchronized(AudioOutput.releaseLock) { AudioOutput.releaseExecutor } != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        // The listener is told through handler, so the main looper must run before told is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, told)
        assertEquals(0, AudioOutput.pendingReleaseCount)
        assertNull(AudioOutput.releaseExecutor)
    }

    @Test fun onlyTheLastPendingReleaseShutsTheExecutor() {
        val executor = Executors.newSingleThreadExecutor()
        AudioOutput.releaseExecutor = executor
        // With two releases pending, the first run only counts down; the second reaches zero,
        // shuts the executor down and clears the field.
        AudioOutput.pendingReleaseCount = 2
        FlutterChatTask(track(), handler, AudioReleaseListener {}, 16).run()
        assertSame(executor, AudioOutput.releaseExecutor)
        FlutterChatTask(track(), handler, AudioReleaseListener {}, 16).run()
        assertNull(AudioOutput.releaseExecutor)
        assertTrue(executor.isShutdown)
    }

    @Test fun eventsReachLiveRegistrationsOnly() {
        val live = Registration("live")
        val released = Registration("released").apply { this.released = true }
        val got = ArrayList<Any?>()
        val registrations = CopyOnWriteArraySet(listOf(live, released))
        // Flag 7 is added to each live registration, which is then invoked; the released one gets
        // neither.
        FlutterEventTask(7, 8, registrations, ListenerEvent { got.add(it) }).run()
        // A flag of -1 is not recorded, yet the event still reaches the live registration.
        FlutterEventTask(-1, 8, registrations, ListenerEvent { got.add(it) }).run()
        assertEquals(listOf("live", "live"), got)
        assertEquals(setOf(7), live.flags)
        assertTrue(live.invoked)
        assertFalse(released.invoked)
        assertTrue(released.flags.isEmpty())
    }
}
