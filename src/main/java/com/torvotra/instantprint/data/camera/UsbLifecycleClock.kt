package com.torvotra.instantprint.data.camera

/**
 * 记录最近一次 USB 拔出时刻的进程级单例，供插入判定按"距上次拔出多久"分流。
 * 只依赖 [System.currentTimeMillis]，可单测。
 */
object UsbLifecycleClock {

    /**
     * Volatile so a detach noted on one thread is read on another; 0 means no detach recorded.
     */
    @Volatile
    private var lastDetachAt: Long = 0L

    /** 记录 USB 拔出时刻。 */
    fun noteDetached() {
        lastDetachAt = System.currentTimeMillis()
    }

    /** 距上次 USB 拔出的毫秒数；无拔出时返回 [Long.MAX_VALUE]（即"窗口外"）。 */
    fun msSinceDetach(): Long {
        val d = lastDetachAt
        // Wall clock, so a backward time change can make this negative.
        return if (d == 0L) Long.MAX_VALUE else System.currentTimeMillis() - d
    }

    /** 进程级清零。 */
    fun reset() {
        lastDetachAt = 0L
    }

    /**
     * 是否处于自最近一次 USB 拔出起 [windowMs] 内的窗口。
     * 无拔出记录（[sinceDetachMs] 为 [Long.MAX_VALUE]）或为负值时返回 false。
     */
    fun withinFastWindow(sinceDetachMs: Long, windowMs: Long): Boolean =
        sinceDetachMs != Long.MAX_VALUE && sinceDetachMs in 0 until windowMs
}
