/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package com.torvotra.instantprint.ui.screens

fun PrintAlbumItemsIndexedKey(
    key: (index: Int, item: Long) -> Any,
    items: List<Long>,
): (index: Int) -> Any = { index: Int -> key(index, items[index]) }
