/*
 * Translates a lazy-list index into the content type of the count stored at that position.
 */
package com.torvotra.instantprint.ui.screens

internal class BottomActionAreaContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
