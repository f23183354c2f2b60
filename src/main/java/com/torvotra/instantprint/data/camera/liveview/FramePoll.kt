package com.torvotra.instantprint.data.camera.liveview

/**
 * Result of a [LiveViewFrameSource.fetchFrame] tick.
 */
sealed interface FramePoll {
    data object NotReady : FramePoll

    /**
     * A plain class, so two frames compare by reference, not by image bytes.
     */
    class Frame(val image: ByteArray) : FramePoll

    data class Failed(val reason: String) : FramePoll

    /**
     * The wireless link to the camera was lost. Distinct from [Failed].
     */
    data class LinkLost(val reason: String) : FramePoll
}
