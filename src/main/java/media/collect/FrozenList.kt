/*
 * Gives a read-only list over its own copy of the items, and a holder for a source's periods.
 */
package media.collect

import media.source.RequestParams

/** An immutable list of periods. */
class FrozenList private constructor(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]

    companion object {
        /**
         * The ArrayList copy keeps later changes to list out of the frozen one.
         */
        fun copyOf(list: List<*>) = FrozenList(ArrayList(list))
    }
}

class SourceFlow(private val periods: List<RequestParams>) {
    fun periods() = periods
}
