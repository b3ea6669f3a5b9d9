package media.audio

import android.media.AudioTrack
import android.os.Handler
import app.chat.bridge.FlutterChatTask
import media.util.AudioReleaseListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Releases audio tracks off the caller's thread on one shared executor. */
object AudioOutput {
    val releaseLock = Any()
    var pendingReleaseCount = 0
    var releaseExecutor: ExecutorService? = null

    /** Releases [track] off-thread; [listener] hears of it on [handler]'s thread. */
    fun releaseAsync(track: AudioTrack, handler: Handler, listener: AudioReleaseListener) {
        synchronized(releaseLock) {
            val executor = releaseExecutor ?: Executors.newSingleThreadExecutor()
            releaseExecutor = executor
            pendingReleaseCount++
            executor.execute(FlutterChatTask(track, handler, listener, 16))
        }
    }
}
