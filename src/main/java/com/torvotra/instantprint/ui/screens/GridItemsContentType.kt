package com.torvotra.instantprint.ui.screens

/** Maps a grid index to the content type of the item at that index. */
class GridItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items; a null content type is allowed.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
