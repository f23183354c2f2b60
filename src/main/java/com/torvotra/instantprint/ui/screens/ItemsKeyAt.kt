package com.torvotra.instantprint.ui.screens

/** 按下标为 [androidx.compose.foundation.lazy.grid.LazyGridScope.items] 提供 key。 */
private class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
