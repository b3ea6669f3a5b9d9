package app.util

object MapBuilder {
    /** A mutable map of two entries, to which callers add more. */
    fun of(k1: String, v1: Any?, k2: String, v2: Any?) = hashMapOf(k1 to v1, k2 to v2)
}
