/*
 * Groups three nullable WebStorageBytes sizes with a usage percentage and an album count, both
 * defaulting to zero.
 */
package com.torvotra.instantprint.data.remote

data class WebStorageInfo(
    val account: String? = null,
    val total_quota: WebStorageBytes? = null,
    val used: WebStorageBytes? = null,
    val remaining: WebStorageBytes? = null,
    val usage_percent: Double = 0.0,
    val album_count: Int = 0
)
