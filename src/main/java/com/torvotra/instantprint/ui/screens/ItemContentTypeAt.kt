/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package com.torvotra.instantprint.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
