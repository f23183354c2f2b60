/*
 * Maps a list index to its item key by passing the index and items[index] to key.
 */
package com.torvotra.instantprint.ui.screens

private class TimeBucketItemKeyLookup(
    private val key: (Int, Long) -> Any,
    private val items: List<Long>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
