/*
 * Runs callbacks one at a time on a single coroutine launched in the given scope, so callbacks
 * never overlap. Callers queue work with dispatch, and start must run before anything executes.
 */
package com.torvotra.instantprint.data.camera.core.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * CoreEventQueue — 回调专用串行队列。
 * 串行投递回调，不持命令锁。
 */
class CoreEventQueue(
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    private val queue = Channel<() -> Unit>(capacity = Channel.UNLIMITED)
    private var job: Job? = null

    fun start() {
        // A second start while the loop is running is ignored instead of launching a second
        // consumer.
        if (job?.isActive == true) {
            log("CoreEventQueue: DO NOT START TWICE \u2014 \u5df2\u5728\u8fd0\u884c\uff0c\u5ffd\u7565\u91cd\u590d start")
            return
        }
        job = scope.launch {
            while (isActive) {
                val callback = queue.receive()
                // A throwing callback is logged and skipped, so the loop goes on with the next
                // one.
                try {
                    callback()
                } catch (e: Throwable) {
                    log("CoreEventQueue 回调异常: ${e.message}")
                }
            }
        }
        log("CoreEventQueue 启动（串行投递，不持命令锁）")
    }

    fun stop() {
        // Pending callbacks stay in the channel, so a later start runs them.
        job?.cancel()
        job = null
    }

    /** 投递回调任务到队列（串行消费） */
    fun dispatch(block: () -> Unit) {
        // With an unlimited channel that is never closed, trySend queues without suspending.
        queue.trySend(block)
    }
}
