/*
 * Maps each list position to a content type, which is always null.
 */
package com.torvotra.instantprint.ui.screens

class AlbumPhotoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
