package com.torvotra.instantprint.ui.screens

// Maps a lazy-list index to the content type of the item at that index.
class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index arrives untyped; it must be a Number within items' bounds.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
