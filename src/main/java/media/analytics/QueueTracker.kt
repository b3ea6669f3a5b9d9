package media.analytics

import media.collect.FrozenList
import media.common.PeriodInfo
import media.player.MediaPlayerImpl
import media.source.RequestParams

/** Tracks the queue of media periods and which of them plays, reads and is current. */
class QueueTracker {
    var queue = FrozenList.copyOf(emptyList<RequestParams>())
    var playingPeriod: RequestParams? = null
    var readingPeriod: RequestParams? = null
    var currentPeriod: RequestParams? = null
    var period: PeriodInfo? = PeriodInfo()
    val timelines = HashMap<RequestParams, List<Any>>()

    /** Records [timeline] for every tracked period. */
    fun updateTimelines(timeline: List<Any>) {
        for (tracked in queue + listOf(playingPeriod, readingPeriod, currentPeriod)) {
            if (tracked != null) timelines[tracked as RequestParams] = timeline
        }
    }

    companion object {
        /** The queued period that the player is on now, or null; its uid is written into [period]. */
        fun findCurrentPeriod(player: MediaPlayerImpl, queue: FrozenList, @Suppress("UNUSED_PARAMETER") playing: RequestParams?, period: PeriodInfo?): RequestParams? {
            val uid = player.currentTimeline().getOrNull(player.currentPeriodIndex) ?: return null
            period?.uid = uid
            return queue.firstOrNull { (it as RequestParams).periodUid == uid } as RequestParams?
        }
    }
}
