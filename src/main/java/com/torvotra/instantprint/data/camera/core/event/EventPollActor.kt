/*
 * Runs a suspend poll action over and over in a coroutine launched on the given scope, waiting
 * currentIntervalMs after each call. The Boolean result of each poll drives the backoff: true
 * resets to the active interval, and false adds to an idle count that raises the delay at fixed
 * thresholds. stop cancels the job and resets the state, so start can launch the loop again.
 */
package com.torvotra.instantprint.data.camera.core.event

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 事件轮询器。
 *
 * - 基于协程 + delay 实现轮询
 * - 退避策略：连续空闲 3 次增大间隔至 500ms，连续 10 次增至 1000ms（均不低于活跃间隔），有事件立即恢复活跃间隔
 */
class EventPollActor(
    private val scope: CoroutineScope,
    private val pollAction: suspend () -> Boolean,
    private val log: (String) -> Unit = {},
    private val activeIntervalMs: Long = INTERVAL_ACTIVE_MS,
) {

    companion object {
        const val INTERVAL_ACTIVE_MS = 200L
        const val INTERVAL_CANON_ACTIVE_MS = 800L
        const val INTERVAL_SONY_ACTIVE_MS = 3000L
        const val INTERVAL_IDLE_MS = 500L
        const val INTERVAL_DEEP_MS = 1000L
        /**
         * Counted in consecutive polls with no events. With activeIntervalMs 200, idle polls 1–2
         * wait 200ms, polls 3–9 wait 500ms, and poll 10 and later wait 1000ms.
         */
        private const val IDLE_THRESHOLD = 3
        private const val DEEP_THRESHOLD = 10
    }

    private var job: Job? = null

    /** 防止轮询协程被启动两次 */
    private val started = AtomicBoolean(false)

    // Volatile because the polling coroutine writes it and other threads may read it.
    @Volatile
    var currentIntervalMs: Long = activeIntervalMs
        private set

    fun start() {
        // Only the caller that flips false to true launches the loop, so concurrent start calls
        // launch one job.
        if (!started.compareAndSet(false, true)) {
            log("EventPollActor: DO NOT START TWICE — 已在运行，忽略重复 start")
            return
        }
        job = scope.launch {
            var idleCount = 0
            while (isActive) {
                // 单次轮询异常不杀死轮询循环，按无事件处理
                val hadEvents = try {
                    pollAction()
                } catch (t: Throwable) {
                    log("轮询异常: ${t.message}")
                    // A failed poll counts as an idle poll, so repeated failures also lengthen the
                    // interval.
                    false
                }
                if (hadEvents) {
                    idleCount = 0
                    currentIntervalMs = activeIntervalMs
                } else {
                    idleCount++
                    currentIntervalMs = when {
                        // coerceAtLeast keeps backoff from shortening the delay. With an active
                        // interval of 3000, the idle and deep delays both stay 3000.
                        idleCount >= DEEP_THRESHOLD -> INTERVAL_DEEP_MS.coerceAtLeast(activeIntervalMs)
                        idleCount >= IDLE_THRESHOLD -> INTERVAL_IDLE_MS.coerceAtLeast(activeIntervalMs)
                        else -> activeIntervalMs
                    }
                }
                delay(currentIntervalMs)
            }
        }
        log("EventPollActor 启动，初始间隔 ${activeIntervalMs}ms")
    }

    fun stop() {
        job?.cancel()
        job = null
        // Clearing the flag lets a later start run. idleCount lives inside the launched block, so
        // a restart begins again at 0.
        started.set(false)
        currentIntervalMs = activeIntervalMs
    }
}
