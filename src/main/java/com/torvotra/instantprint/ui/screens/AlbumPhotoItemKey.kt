/*
 * Builds a lazy-list key function that passes each position and its item to key.
 */
package com.torvotra.instantprint.ui.screens

class AlbumPhotoItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = this.key(it, items[it])
}
