package com.torvotra.instantprint.ui.screens

internal class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Int>) : (Int) -> Any? {
    /**
     * The same index-to-handle lookup as ItemKeyAt, applied to content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
