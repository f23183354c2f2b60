package com.torvotra.instantprint.ui.screens

// Chip-toggle handler for the time-bucket filter: clears the filter when
// [key] is already selected, otherwise selects [key].
private class TimeBucketFilterToggle(
    private val timeBucketFilter: Long?,
    private val key: Long,
    private val onTimeBucketFilterChange: (Long?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A null filter never equals key, so with no filter set the tap selects key.
        onTimeBucketFilterChange(if (timeBucketFilter == key) null else key)
    }
}
