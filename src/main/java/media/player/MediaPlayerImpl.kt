package media.player

import media.analytics.QueueTracker

/** A player whose timeline is the list of its period uids; it plays [currentPeriodIndex]. */
class MediaPlayerImpl(val timeline: List<Any>, val currentPeriodIndex: Int) {
    fun currentTimeline() = timeline
}

class PlaybackCollector(val queueTracker: QueueTracker, val player: MediaPlayerImpl)

class SessionHost(val collector: PlaybackCollector)
