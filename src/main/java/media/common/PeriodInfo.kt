package media.common

/** Holds the uid of the period that a lookup found in the player's timeline. */
class PeriodInfo {
    var uid: Any? = null
}
