package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.torvotra.instantprint.data.model.CameraPhoto

/** One LazyGrid cell ([LazyGridScope.items]): composable `invoke(scope, index)`. */
@Composable
internal fun printImportGalleryPageItemProvider(
    visibleItems: List<CameraPhoto>,
    onPhotoClick: (CameraPhoto) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = visibleItems[index]
    ImportThumb(
        photo = item,
        size = 0.dp,
        onClick = { onPhotoClick(item) },
    )
}
