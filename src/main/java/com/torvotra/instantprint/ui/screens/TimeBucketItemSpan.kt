/*
 * Adapts a span function that also takes the bucket value into a scope-and-index form, reading
 * that value from items at the given index.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class TimeBucketItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Long) -> GridItemSpan,
    private val items: List<Long>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
