package com.torvotra.instantprint.ui.screens

// Maps a lazy-list index to the key of the item at that index.
class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index arrives untyped; it must be a Number within items' bounds.
     */
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
