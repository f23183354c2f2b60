/*
 * Defines a per-brand live-view feed: callers start it, poll fetchFrame for FramePoll ticks, focus
 * on demand, and stop it, while keepAlive does nothing unless a brand overrides it.
 */
package com.torvotra.instantprint.data.camera.liveview

/**
 * Brand-pluggable live-view frame feed.
 */
interface LiveViewFrameSource {
    val brandLabel: String
    fun supportsLiveView(): Boolean

    suspend fun startLiveView(): StartResult

    suspend fun fetchFrame(): FramePoll

    suspend fun stopLiveView()

    suspend fun focus(): FocusResult

    /** Default no-op keep-alive. */
    suspend fun keepAlive() {}
}
