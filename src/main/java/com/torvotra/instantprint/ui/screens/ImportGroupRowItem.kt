package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.torvotra.instantprint.data.model.CameraPhoto

/** Thumbnail cell of an import group row. */
@Composable
internal fun importGroupRowItemProvider(
    visibleItems: List<CameraPhoto>,
    onPhotoClick: (CameraPhoto) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val item = visibleItems[index]
        ImportThumb(
            photo = item,
            size = 40.dp,
            onClick = { onPhotoClick(item) },
            cornerRadius = 6.dp,
        )
    }
