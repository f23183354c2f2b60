package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.model.CameraPhoto

/** Stable per-slot keys for the gallery page grid. */
@Composable
internal fun printImportGalleryPageItemKeyProvider(visibleItems: List<CameraPhoto>): ((Int) -> Any) =
    remember(visibleItems) { { index -> visibleItems[index].id } }
