/*
 * Adapts a per-item grid span function to the (scope, index) form. It finds the handle at the
 * index and calls span with that scope as its receiver.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Int>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = with(scope) { span(items[index]) }
}
