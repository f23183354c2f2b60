package com.torvotra.instantprint.data.camera.liveview

/**
 * Tracks the whole session, unlike FramePoll, which reports a single tick.
 */
enum class LiveViewStatus {
    /** No live view running. */
    IDLE,

    /** Begin sent, first frame not yet seen. */
    STARTING,

    /** Receiving frames. */
    STREAMING,

    /** Begin sent but no frame appeared. */
    NO_FRAME,

    /** Stopped on purpose. */
    STOPPED,

    /** Brand does not expose a live view. */
    UNSUPPORTED,
}
