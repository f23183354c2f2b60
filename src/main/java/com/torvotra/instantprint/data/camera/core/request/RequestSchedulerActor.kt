/*
 * Serializes camera image fetches: a caller's submit queues the request, signals a conflated
 * channel and waits, while the one coroutine started by start wakes, drains the whole queue one
 * request at a time and completes each request's result. The queue, the wakeup channel and the job
 * are the shared state, and a submitted request is served only while that loop runs. Requests from
 * an outdated connection generation are dropped as cancelled, and loader errors or empty bytes
 * become failed results.
 */
package com.torvotra.instantprint.data.camera.core.request

import com.torvotra.instantprint.data.camera.CameraObjectLevel
import com.torvotra.instantprint.data.camera.ConnectionGeneration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 串行消费 [RequestQueue] 的单一 Actor。一次只执行一个请求（经 [loader] 取图），
 * 完成即 complete deferred 并取下一个；队列空时在 [wakeup] 上挂起。生产者只入队 +
 * [wake]，不直连执行。
 *
 * [loader] 由外部注入，职责仅是取回图像字节数组。length==0 / 异常视为失败并记日志。
 *
 * [generation] 用于代数校验：请求携带的代数失效时直接以取消结果完成，不再取图。
 */
class RequestSchedulerActor(
    private val scope: CoroutineScope,
    private val queue: RequestQueue,
    private val generation: ConnectionGeneration,
    private val loader: suspend (CameraRequest) -> ByteArray?,
    private val log: (String) -> Unit = {},
) {
    // Null before start and after stop; start only checks isActive, so a finished or cancelled job
    // lets a new loop launch.
    private var job: Job? = null
    /** CONFLATED：多次唤醒只折叠成一个待处理信号。 */
    private val wakeup = Channel<Unit>(Channel.CONFLATED)

    /**
     * 启动消费循环。已存在运行中 job 则**不重启**，写明显日志，防止 wakeup 被消费两份。
     */
    fun start() {
        if (job?.isActive == true) {
            log("RequestSchedulerActor: DO NOT START TWICE — 已在运行，忽略重复 start")
            return
        }
        job = scope.launch {
            while (isActive) {
                // Because the channel conflates, three submits that arrive while a drain is
                // running leave one pending signal, and the next drain still takes all three
                // requests, since it loops until dequeue returns null.
                wakeup.receive()
                drain()
            }
        }
        log("RequestSchedulerActor 启动")
    }

    /** 停止消费循环。 */
    fun stop() {
        // The queue is not touched here, so requests still queued stay there until a later start
        // drains them.
        job?.cancel()
        job = null
    }

    /**
     * 生产者入口：入队 → 唤醒 → 挂起等待入队所返回请求的结果。
     */
    suspend fun submit(request: CameraRequest): CameraRequestResult {
        val queued = queue.enqueue(request)
        // The signal is sent after enqueue so that the drain it triggers already finds this
        // request and the signal is not spent on an empty queue.
        wakeup.trySend(Unit)
        return queued.result.await()
    }

    /** 唤醒一次消费循环（CONFLATED 折叠成一个待处理）。 */
    fun wake() {
        wakeup.trySend(Unit)
    }

    /**
     * 把请求标记为取消（写进 deferred 唤醒 submit 方）。
     */
    fun completeCancelled(request: CameraRequest, reason: String) {
        request.result.complete(
            CameraRequestResult(
                handle = request.handle,
                requestedLevel = request.level,
                actualLevel = null,
                bytes = ByteArray(0),
                success = false,
                cancelled = true,
                costMs = 0,
                error = reason,
            )
        )
    }

    /**
     * 排空队列：逐个出队，校验代数，执行取图，complete，直至队列空。任一路径都必然 complete
     * deferred（含代数失效的取消结果）。
     */
    private suspend fun drain() {
        while (true) {
            val req = queue.dequeue() ?: break
            // The generation is checked at dequeue time, so a request that was valid when
            // submitted is still dropped if the connection changed while it waited.
            if (!generation.isValid(req.generation)) {
                log("取图请求过期丢弃: $req（current gen=${generation.current}）")
                completeCancelled(
                    req,
                    "generation outdated: request=${req.generation}, current=${generation.current}",
                )
                continue
            }

            // The elapsed time covers only the loader call, not the time the request spent queued.
            val start = System.currentTimeMillis()
            // Any throwable from the loader becomes null here, so the request still gets a failed
            // result instead of ending the loop; after stop() it completes as cancelled and the loop ends.
            val bytes: ByteArray? = runCatching { loader(req) }.getOrElse { e ->
                if (e is CancellationException && !currentCoroutineContext().isActive) {
                    completeCancelled(req, "scheduler stopped")
                    throw e
                }
                // A CancellationException raised while this loop is still active is treated like
                // any other error and gives a failed result.
                log("取图请求执行异常: ${e.message}（handle=0x${req.handle.toString(16)}）")
                null
            }
            val elapsed = System.currentTimeMillis() - start

            // A null result and an empty array both take the failure branch. For example,
            // ByteArray(0) returned after 40 ms gives success false, cancelled false and costMs
            // 40, and an exception also logs a second line here.
            if (bytes != null && bytes.isNotEmpty()) {
                req.result.complete(
                    CameraRequestResult(
                        handle = req.handle,
                        requestedLevel = req.level,
                        actualLevel = req.level,
                        bytes = bytes,
                        success = true,
                        cancelled = false,
                        costMs = elapsed,
                        error = null,
                    )
                )
            } else {
                log(zeroLengthLog(req.level, req.handle))
                req.result.complete(
                    CameraRequestResult(
                        handle = req.handle,
                        requestedLevel = req.level,
                        actualLevel = null,
                        bytes = ByteArray(0),
                        success = false,
                        cancelled = false,
                        costMs = elapsed,
                        error = "取图失败(length:0)",
                    )
                )
            }
        }
    }

    companion object {
        /** 按层级生成零长度失败日志（日志含 `length:0`）。 */
        fun zeroLengthLog(level: CameraObjectLevel, handle: Int): String = when (level) {
            // The when has no else branch, so each level yields its own message. The handle is
            // printed in hex, so 255 appears as 0xff.
            CameraObjectLevel.LIST -> "Failed to get L1 Data(length:0) for object: 0x${handle.toString(16)}"
            CameraObjectLevel.THUMBNAIL -> "Failed to get L2 Data(length:0) for object: 0x${handle.toString(16)}"
            CameraObjectLevel.ORIGINAL -> "Failed to get L3 Data(length:0) for object: 0x${handle.toString(16)}"
            CameraObjectLevel.PREVIEW -> "Failed to get Partial L3 Data(length:0), expect: from: 0x${handle.toString(16)}"
        }
    }
}
