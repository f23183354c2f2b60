/*
 * Maps a list position to the non-null key of the item at that position.
 */
package com.torvotra.instantprint.ui.screens

internal class KeyedItemLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
