/*
 * Stores values, nulls included, under integer indexes in one map.
 */
package app.store

class IndexedValueHolder {
    val store = HashMap<Int, Any?>()
}
