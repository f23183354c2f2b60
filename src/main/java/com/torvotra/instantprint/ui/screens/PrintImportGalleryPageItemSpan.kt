package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.model.CameraPhoto

/** Photos are single-cell tiles. */
@Composable
internal fun printImportGalleryPageItemSpanProvider(visibleItems: List<CameraPhoto>): ((LazyGridItemSpanScope, Int) -> GridItemSpan) =
    remember(visibleItems) { { _, _ -> GridItemSpan(1) } }
