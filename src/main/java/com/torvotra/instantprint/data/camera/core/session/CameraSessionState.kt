package com.torvotra.instantprint.data.camera.core.session

/**
 * 相机会话的生命周期状态，由 [CameraSessionPool] 管理：
 *  - [IDLE]，空闲，可以 acquire session；
 *  - [ACQUIRING]，获取中，重复的 acquire 请求会被忽略；
 *  - [OPEN]，会话已打开，keepalive 会被计数；
 *  - [FAILED]，最近的 acquire/open 未成功；
 *  - [RELEASING]，会话池正在释放。
 */
enum class CameraSessionState {
    IDLE,
    ACQUIRING,
    OPEN,
    FAILED,
    RELEASING;

    /** 用于日志展示的短标签。 */
    val label: String
        get() = when (this) {
            // Labels are written out literally, so renaming a constant leaves the log text
            // unchanged.
            IDLE -> "IDLE"
            ACQUIRING -> "ACQUIRING"
            OPEN -> "OPEN"
            FAILED -> "FAILED"
            RELEASING -> "RELEASING"
        }
}
