package com.torvotra.instantprint.ui.screens

/** Maps a grid index to the key of the item at that index. */
class GridItemsKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must lie in 0 until items.size, or List.get throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
