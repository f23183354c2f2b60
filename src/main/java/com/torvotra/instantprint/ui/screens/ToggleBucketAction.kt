package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

/** Tap selects the bucket; tapping the selected bucket again clears the selection. */
internal class ToggleBucketAction(
    private val key: Long,
    private val selectedBucket: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // A second tap on the already selected key resets it to null.
        selectedBucket.value = if (selectedBucket.value == key) null else key
    }
}
