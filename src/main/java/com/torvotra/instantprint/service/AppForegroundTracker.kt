package com.torvotra.instantprint.service

import java.util.concurrent.atomic.AtomicInteger

/**
 * 前后台跟踪：MainActivity 的 onStart / onStop 计数，计数大于 0 即应用在前台。
 */
object AppForegroundTracker {
    private val startedActivities = AtomicInteger(0)

    fun onActivityStarted() {
        startedActivities.incrementAndGet()
    }

    fun onActivityStopped() {
        // Never below zero, even if a stop arrives without its start.
        startedActivities.updateAndGet { if (it > 0) it - 1 else 0 }
    }
}
