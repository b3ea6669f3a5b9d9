package media.util

fun interface AudioReleaseListener {
    fun onAudioTrackReleased()
}

/** An event that is handed to each live listener. */
fun interface ListenerEvent {
    fun invoke(listener: Any?)
}

/** One listener's place in a listener set; [flags] gathers the flags of the events it got. */
class Registration(val listener: Any?) {
    var released = false
    val flags = LinkedHashSet<Int>()
    var invoked = false
}
