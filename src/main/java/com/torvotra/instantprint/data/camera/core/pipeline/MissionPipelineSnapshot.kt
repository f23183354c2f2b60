package com.torvotra.instantprint.data.camera.core.pipeline

/** 管线调度状态快照。 */
data class MissionPipelineSnapshot(
    val enabled: Boolean = false,
    val active: Int = 0,
    val running: Int = 0,
    val waitingRetry: Int = 0,
    val submitted: Long = 0,
    val merged: Long = 0,
    val succeeded: Long = 0,
    val failed: Long = 0,
    val cancelled: Long = 0,
    val advanced: Long = 0,
    val shadowSubmitted: Long = 0,
)
