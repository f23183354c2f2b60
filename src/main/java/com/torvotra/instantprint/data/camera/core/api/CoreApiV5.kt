/*
 * Lists a camera's stored objects and reads each object at three levels: L1 info comes directly
 * from the port, while thumbnail and original-image reads go through the request scheduler.
 * Results reach consumers by two routes. Events go on the bus, stamped with the current connection
 * generation and wall-clock milliseconds. Result callbacks and read listeners are handed to
 * eventQueue, so they run later rather than inside the calling coroutine. initialLoadAll produces
 * the handle list that initialBatchLoad then reads at L1. Shared state is three nullable
 * callbacks, a listener list and a per-handle record of the last rating that was emitted.
 */
package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.CameraObjectLevel
import com.torvotra.instantprint.data.camera.ConnectionGeneration
import com.torvotra.instantprint.data.camera.core.event.CameraEvent
import com.torvotra.instantprint.data.camera.core.event.CameraEventBus
import com.torvotra.instantprint.data.camera.core.request.CameraRequest
import com.torvotra.instantprint.data.camera.core.request.CameraRequestResult
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import com.torvotra.instantprint.data.camera.core.request.RequestSchedulerActor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * CoreApiV5：Core API 对象入口。
 *
 * 负责列举储位与句柄、按需读取 L1 / L2 / L3，并通过回调与读取完成监听透传结果；
 * 请求经 [RequestSchedulerActor] 提交，事件经 [CameraEventBus] 发出。
 */
class CoreApiV5(
    private val bus: CameraEventBus,
    private val scheduler: RequestSchedulerActor,
    private val generation: ConnectionGeneration,
    private val port: CoreObjectPort,
    private val eventQueue: CoreEventQueue,
    private val log: (String) -> Unit = {},
) {
    // Copy-on-write lets submit iterate over a snapshot while listeners are added or removed
    // concurrently, without a ConcurrentModificationException.
    private val readListeners = CopyOnWriteArrayList<CameraReadListener>()
    // Maps a handle to the star count last emitted for it; only checkRatingStars writes it and
    // nothing clears it, so entries outlive generation changes.
    private val lastRating = HashMap<Int, Int>()

    /** 对外 UI 消费的结果回调 */
    private var level1Callback: Level1DataCallback? = null
    private var thumbnailCallback: ThumbnailDataCallback? = null
    private var originCallback: OriginDataCallback? = null

    // Passing null turns off L1 delivery; fireLevel1 reads this field at fire time, so results
    // produced while it is null are dropped.
    fun setLevel1DataCallback(callback: Level1DataCallback?) {
        level1Callback = callback
    }

    fun setThumbnailDataCallback(callback: ThumbnailDataCallback?) {
        thumbnailCallback = callback
    }

    fun setOriginDataCallback(callback: OriginDataCallback?) {
        originCallback = callback
    }

    // The list accepts duplicates, so a listener added twice is notified twice per read.
    fun addCameraReadListener(listener: CameraReadListener) {
        readListeners.add(listener)
    }

    // Removes one occurrence only.
    fun removeCameraReadListener(listener: CameraReadListener) {
        readListeners.remove(listener)
    }

    // ────────────────────────────────────────────────────────────────────────
    // 公共方法 #1：启动批量加载
    //
    // 先获取储位列表（为空时按全部储位查询），再逐个储位枚举句柄，去重后
    // 返回快照。Level2/Level3 不在本方法触发。
    // ────────────────────────────────────────────────────────────────────────

    suspend fun initialLoadAll(): ObjectListSnapshot {
        val storageIds = port.listStorageIds()
        val handles = mutableListOf<Int>()
        // An empty storage list falls back to a single query with ALL_STORAGE; for example []
        // queries once, while [1, 2] queries 1 and then 2.
        for (sid in storageIds.ifEmpty { listOf(ALL_STORAGE) }) {
            val part = port.listObjectHandles(sid)
            handles += part
        }
        // distinct keeps first-seen order: [5, 7] plus [7, 9] gives [5, 7, 9].
        val unique = handles.distinct()
        // The slot count is storageIds.size, which is 0 when the fallback was used.
        log("CoreApiV5 initialLoadAll: 槽位=${storageIds.size} 句柄=${unique.size}")
        // Emitted on every call, even when no handles were found.
        bus.emit(CameraEvent.ObjectListChanged(generation.current, now()))
        return ObjectListSnapshot.initial(unique)
    }

    /**
     * 启动批量加载变体：调用方已经持有句柄列表（如 [initialLoadAll] 的产物），
     * 对整批句柄做 L1 读取，有成功结果时发出 [CameraEvent.ObjectListChangedV5]。
     *
     * 失败策略：单张 L1 读取失败（返回 null）直接跳过。
     */
    suspend fun initialBatchLoad(handles: List<Int>, probeProps: Boolean = DEFAULT_PROBE_PROPS): List<Level1Data> {
        val results = ArrayList<Level1Data>(handles.size)
        for (handle in handles) {
            // Reads run one after another; failed handles are skipped, so results can be shorter
            // than handles and must be matched by Level1Data.handle, not by index.
            readLevel1Internal(handle, probeProps)?.let { results.add(it) }
        }
        // Empty input or all-failed reads emit no event.
        if (results.isNotEmpty()) {
            bus.emit(
                CameraEvent.ObjectListChangedV5(
                    brandNewHandles = results.map { it.handle },
                    gen = generation.current,
                    ms = now(),
                ),
            )
        }
        log("CoreApiV5 initialBatchLoad: 请求=${handles.size} 成功=${results.size}")
        return results
    }

    // ────────────────────────────────────────────────────────────────────────
    // 公共方法 #2：L1 单张按需读取
    //
    // 读取对象信息；probeProps 为 true 时合并 Protection / Rating 查询结果为
    // Level1Data。结果经 L1 回调投递。
    // ────────────────────────────────────────────────────────────────────────
    suspend fun getObjectLevel1(handle: Int, probeProps: Boolean = DEFAULT_PROBE_PROPS): Level1Data? {
        // Both outcomes go through fireLevel1; with no callback set, the caller still receives the
        // return value.
        val data = readLevel1Internal(handle, probeProps)
        if (data != null) {
            fireLevel1 { it.onLevel1Data(data) }
        } else {
            fireLevel1 { it.onLevel1Failed(handle, "L1 读取失败") }
        }
        return data
    }

    // ────────────────────────────────────────────────────────────────────────
    // 公共方法 #3：按需读取 L2（缩略图）
    //
    // 由调用方显式触发，经请求调度器提交。
    // ────────────────────────────────────────────────────────────────────────
    suspend fun getObjectLevel2(handle: Int, priority: RequestPriority = RequestPriority.USER_INTERACTIVE): CameraRequestResult {
        // Uses the THUMBNAIL level through the shared submit path, so read listeners are notified
        // too.
        return submit(handle, CameraObjectLevel.THUMBNAIL, priority)
    }

    // ────────────────────────────────────────────────────────────────────────
    // 公共方法 #4：按需读取 L3（部分 / 整张原图）
    //
    // 与 #3 相同：由调用方显式触发。
    // ────────────────────────────────────────────────────────────────────────
    suspend fun getObjectLevel3(handle: Int, priority: RequestPriority = RequestPriority.USER_INTERACTIVE): CameraRequestResult {
        return submit(handle, CameraObjectLevel.ORIGINAL, priority)
    }

    suspend fun getObjectLevel3Partial(
        handle: Int,
        offset: Int,
        length: Int,
        priority: RequestPriority = RequestPriority.USER_INTERACTIVE,
    ): CameraRequestResult {
        // The partial read uses the PREVIEW level with the given range, whereas the full reads
        // pass offset and length as 0.
        return submit(handle, CameraObjectLevel.PREVIEW, priority, partialOffset = offset, partialLength = length)
    }

    /**
     * 整张原图回调版：读取原图并通过 Origin 回调投递结果。
     *
     * 回调结果经 eventQueue 异步投递。
     */
    suspend fun readObjectToOrigin(handle: Int, priority: RequestPriority = RequestPriority.TOP): ByteArray? {
        // Defaults to TOP priority, unlike getObjectLevel3's USER_INTERACTIVE.
        val result = submit(handle, CameraObjectLevel.ORIGINAL, priority)
        if (result.success) {
            // The bytes are returned at once; the callback carrying the same bytes runs later on
            // eventQueue.
            fireOrigin { it.onOriginData(handle, result.bytes) }
            return result.bytes
        }
        fireOrigin { it.onOriginFailed(handle, result.error) }
        return null
    }

    suspend fun readObjectToThumbnail(handle: Int, priority: RequestPriority = RequestPriority.TOP): ByteArray? {
        val result = submit(handle, CameraObjectLevel.THUMBNAIL, priority)
        if (result.success) {
            fireThumbnail { it.onThumbnailData(handle, result.bytes) }
            return result.bytes
        }
        fireThumbnail { it.onThumbnailFailed(handle, result.error) }
        return null
    }

    /** 按需查询保护状态；受保护时发出 ProtectedObjectFound 事件 */
    suspend fun checkProtectionStatus(handle: Int): Boolean {
        // Every protected result emits an event; unlike rating, there is no deduplication.
        val protected = port.readProtection(handle)
        if (protected) {
            bus.emit(CameraEvent.ProtectedObjectFound(handle, generation.current, now()))
        }
        return protected
    }

    /** 按需查询星级；星级有效且与上次不同时发出 ObjectRatingChanged 事件 */
    suspend fun checkRatingStars(handle: Int): Int {
        val stars = port.readRating(handle)
        // A negative value counts as no rating and leaves lastRating untouched. For example, with
        // no prior entry 3 emits, 3 again does not, then 4 emits.
        if (stars >= 0) {
            val last = lastRating[handle]
            if (last != stars) {
                lastRating[handle] = stars
                bus.emit(CameraEvent.ObjectRatingChanged(handle, stars, generation.current, now()))
            }
        }
        return stars
    }

    // ────────────────────────────────────────────────────────────────────────
    // 内部实现
    // ────────────────────────────────────────────────────────────────────────

    private suspend fun readLevel1Internal(handle: Int, probeProps: Boolean): Level1Data? {
        // When the port returns null for L1, the function returns early, so protection and rating
        // are not queried.
        val info = port.readLevel1(handle) ?: return null
        // Without probing, the defaults are false and -1, and -1 matches the "no rating" value
        // used by checkRatingStars.
        val protected = if (probeProps) port.readProtection(handle) else false
        val rating = if (probeProps) port.readRating(handle) else -1
        return Level1Data.from(handle, info, protected, rating)
    }

    private suspend fun submit(
        handle: Int,
        level: CameraObjectLevel,
        priority: RequestPriority,
        partialOffset: Int = 0,
        partialLength: Int = 0,
    ): CameraRequestResult {
        val req = CameraRequest(
            handle = handle,
            level = level,
            priority = priority,
            generation = generation.current,
            partialOffset = partialOffset,
            partialLength = partialLength,
        )
        // Listeners are notified after the scheduler returns, whether the read succeeded or not.
        val result = scheduler.submit(req)
        // 每次读取完成经 eventQueue 通知所有读取监听
        for (l in readListeners) {
            // Each queued lambda captures its own listener and the same result values.
            eventQueue.dispatch { l.onObjectRead(handle, level, result.byteSize, result.costMs) }
        }
        return result
    }

    private fun fireLevel1(block: (Level1DataCallback) -> Unit) {
        // The callback is captured when fired, so a setter call afterwards does not change
        // deliveries already queued.
        val cb = level1Callback ?: return
        eventQueue.dispatch { block(cb) }
    }

    private fun fireThumbnail(block: (ThumbnailDataCallback) -> Unit) {
        val cb = thumbnailCallback ?: return
        eventQueue.dispatch { block(cb) }
    }

    private fun fireOrigin(block: (OriginDataCallback) -> Unit) {
        val cb = originCallback ?: return
        eventQueue.dispatch { block(cb) }
    }

    // Uses wall-clock time, not a monotonic clock, for event timestamps.
    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        /** 默认不在加载路径上探测 Protection / Rating 属性 */
        const val DEFAULT_PROBE_PROPS = false

        // Converts to -1 as an Int and is used when no storage IDs are reported.
        const val ALL_STORAGE = 0xFFFFFFFF.toInt()
    }
}
