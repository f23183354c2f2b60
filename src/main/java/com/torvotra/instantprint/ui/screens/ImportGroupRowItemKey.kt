package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.model.CameraPhoto

/** Stable keys for the thumbnails of an import group row. */
@Composable
internal fun importGroupRowItemKeyProvider(visibleItems: List<CameraPhoto>): (Int, CameraPhoto) -> Any =
    remember(visibleItems) {
        { _, item ->
            item.id
        }
    }
