/*
 * Shows the image viewer by setting its visibility state to true.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

private suspend fun revealImageViewer(imageVisible: MutableState<Boolean>) {
    imageVisible.value = true
}
