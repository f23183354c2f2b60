package com.torvotra.instantprint.ui.screens

/** 按下标为 [androidx.compose.foundation.lazy.grid.LazyGridScope.items] 提供类型。 */
private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
