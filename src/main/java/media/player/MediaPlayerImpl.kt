package media.player

import media.analytics.QueueTracker

/** A player whose timeline is the list of its period uids; it plays [currentPeriodIndex]. */
class MediaPlayerImpl(var timeline: List<Any>, var currentPeriodIndex: Int) {
    fun currentTimeline() = timeline
}

class PlaybackCollector(val queueTracker: QueueTracker, val player: MediaPlayerImpl)

class SessionHost(val collector: PlaybackCollector)
