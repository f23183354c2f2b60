/*
 * Launches a thumbnail load for a reprint entry that has no bitmap yet, keyed on the file id so it
 * reruns only when the entry changes.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.torvotra.instantprint.data.model.OperatedFile
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.loadReprintThumbnailIfPossible

@Composable
private fun LoadReprintThumbnail(
    hasBitmap: Boolean,
    viewModel: MainViewModel,
    file: OperatedFile
) {
    LaunchedEffect(file.id) {
        if (!hasBitmap) {
            viewModel.loadReprintThumbnailIfPossible(file.fileName)
        }
    }
}
