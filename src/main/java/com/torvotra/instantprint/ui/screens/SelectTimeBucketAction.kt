package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectTimeBucketAction(
    private val key: Long,
    private val timeBucketFilter: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        val current = timeBucketFilter.value
        // Picking the bucket that is already active clears the filter back to null.
        timeBucketFilter.value = if (current == key) null else key
    }
}
