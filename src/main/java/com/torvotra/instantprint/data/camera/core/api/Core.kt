package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.ConnectionGeneration
import com.torvotra.instantprint.data.camera.core.event.CameraEventBus
import com.torvotra.instantprint.data.camera.core.request.RequestSchedulerActor
import kotlinx.coroutines.CoroutineScope

/**
 * Core — 能力编排层的入口。
 *
 * 对外暴露 apiV5/V3/V2 和 eventQueue。
 *
 * 架构：
 *   Core
 *   ├── apiV5: CoreApiV5
 *   ├── apiV3: CoreApiV3         委托给 apiV5
 *   ├── apiV2: CoreApiV2         委托给 apiV5
 *   └── eventQueue: CoreEventQueue  串行投递队列
 */
class Core(
    bus: CameraEventBus,
    scheduler: RequestSchedulerActor,
    generation: ConnectionGeneration,
    port: CoreObjectPort,
    scope: CoroutineScope,
    log: (String) -> Unit = {},
) {
    /**
     * 回调专用串行投递队列。
     *
     * - 回调投递 → 进入队列
     * - 顺序消费回调任务
     * - 不持命令锁
     */
    val eventQueue = CoreEventQueue(
        scope = scope,
        log = log,
    )

    /** CoreApiV5 */
    val apiV5 = CoreApiV5(
        bus = bus,
        scheduler = scheduler,
        generation = generation,
        port = port,
        eventQueue = eventQueue,
        log = log,
    )

    /** CoreApiV3 — initialLoadAll 与三层读取，委托给 apiV5 */
    val apiV3 = CoreApiV3(apiV5)

    /** CoreApiV2 — 三层读取，委托给 apiV5 */
    val apiV2 = CoreApiV2(apiV5)

    /**
     * 启动 eventQueue 消费循环。
     */
    fun start() {
        // Starts only the callback queue's consumer. The queue itself ignores a second start while
        // its loop is still running.
        eventQueue.start()
    }

    /**
     * 停止 eventQueue。
     */
    fun stop() {
        // Cancels the consumer loop but does not close the channel, so callbacks still queued run
        // after the next start.
        eventQueue.stop()
    }
}
