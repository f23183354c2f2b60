package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.model.CameraPhoto

/** All gallery cells share the default null content type. */
@Composable
internal fun printImportGalleryPageContentTypeProvider(visibleItems: List<CameraPhoto>): ((Int) -> Any?) = remember(visibleItems) { { index -> visibleItems[index]; null } }
