/*
 * Holds pending camera fetches in one FIFO deque per priority, plus a key-indexed map, and every
 * public method takes the same lock so both change together. enqueue adds a request only when its
 * key is absent. dequeue takes from the highest non-empty level and drops the key from the map.
 * promoteThumbnail moves matching requests into the TOP deque, and the map keeps pointing at them.
 * The purge methods empty both structures and return what they removed.
 */
package com.torvotra.instantprint.data.camera.core.request

import com.torvotra.instantprint.data.camera.CameraObjectLevel

/**
 * 按 [RequestPriority] 分层 + FIFO 的去重队列。
 *
 * 设计要点：
 * - 多级优先级独立队列：出队自高到低逐级扫描，高优永远先走（TOP→IDLE）。
 * - 单飞合并：同 key 已在队时仅返回已排请求，避免重复拉同一图。
 * - 高优提升：把指定句柄的 L1/L2 提到最高优。
 * - 代际清理：按旧代际批量丢弃，防串图。
 *
 * 线程安全：所有入队 / 出队 / 清理与 pending 一致性维护都在 [lock] 下闭合。
 */
class RequestQueue(
    private val log: (String) -> Unit = {}
) {
    /** 每个优先级一个 FIFO 队列（ArrayDeque O(1) 两端操作）。 */
    private val queues: Array<ArrayDeque<CameraRequest>> =
        Array(RequestPriority.entries.size) { ArrayDeque() }

    /** 排队中的去重表：key → 实际排队的请求。 */
    private val pending = LinkedHashMap<String, CameraRequest>()

    private val lock = Any()

    /**
     * 入队；若已有同 key 请求在队，返回该已排请求。
     *
     * 返回值：被排队的请求（可能是既有的那条）。
     */
    fun enqueue(request: CameraRequest): CameraRequest = synchronized(lock) {
        // Merging looks only at the key, so a newer request with higher priority doesn't raise the
        // queued one; callers should await the returned request's result.
        val existing = pending[request.key]
        if (existing != null) {
            log("取图请求单飞合并: ${request.key}（已在队，priority=${existing.priority.label}）")
            return existing
        }
        // The deque index is the priority ordinal, so the array follows the enum's declaration
        // order.
        queues[request.priority.ordinal].addLast(request)
        pending[request.key] = request
        request
    }

    /** 出队：自最高优先级逐级取，全空返回 null。 */
    fun dequeue(): CameraRequest? = synchronized(lock) {
        // Entries run TOP first; with DEFAULT and BACKGROUND requests queued, DEFAULT leaves first
        // even if it arrived later.
        for (priority in RequestPriority.entries) {
            val queue = queues[priority.ordinal]
            if (queue.isNotEmpty()) {
                val request = queue.removeFirst()
                // Dropping the key on dequeue lets an identical request be queued again while the
                // first is still executing.
                pending.remove(request.key)
                return request
            }
        }
        null
    }

    /**
     * 把指定句柄的 L1/L2 请求提到最高优。
     *
     * @return 实际提升的请求数。
     */
    fun promoteThumbnail(handles: Set<Int>): Int = synchronized(lock) {
        if (handles.isEmpty()) return@synchronized 0
        var promoted = 0
        for (priority in RequestPriority.entries) {
            // Skipping TOP keeps requests already there in their place.
            if (priority == RequestPriority.TOP) continue
            val queue = queues[priority.ordinal]
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
                val request = iterator.next()
                // Partial preview slices qualify too, since only handle and level are checked.
                if (request.handle in handles &&
                    (request.level == CameraObjectLevel.THUMBNAIL ||
                        request.level == CameraObjectLevel.PREVIEW)
                ) {
                    iterator.remove()
                    request.priority = RequestPriority.TOP
                    // Promoted requests join the tail of TOP, in scan order from higher to lower
                    // source levels.
                    queues[RequestPriority.TOP.ordinal].addLast(request)
                    promoted++
                    log("High Priority request L1/L2 for object: 0x${request.handle.toString(16)}" +
                            "（level=${request.level.label}）")
                }
            }
        }
        if (promoted > 0) log("取图请求高优提升 ${promoted} 条（句柄数 ${handles.size}）")
        promoted
    }

    /**
     * 批量丢弃 generation 不等于 [current] 的旧请求。
     *
     * @return 被丢弃的请求列表。
     */
    fun purgeOutdated(current: Long): List<CameraRequest> = synchronized(lock) {
        val dropped = ArrayList<CameraRequest>()
        for (priority in RequestPriority.entries) {
            val queue = queues[priority.ordinal]
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
                val request = iterator.next()
                // Any generation other than current is dropped, whether older or newer.
                if (request.generation != current) {
                    iterator.remove()
                    pending.remove(request.key)
                    dropped += request
                }
            }
        }
        if (dropped.isNotEmpty()) {
            log("取图请求代际取消 ${dropped.size} 条（current gen=$current）")
        }
        dropped
    }

    /** 清空整个队列，返回被清掉的请求。 */
    fun purgeAll(): List<CameraRequest> = synchronized(lock) {
        // The map holds exactly the queued requests, so this snapshot, in map insertion order,
        // covers every deque before they are cleared.
        val dropped = pending.values.toList()
        for (priority in RequestPriority.entries) queues[priority.ordinal].clear()
        pending.clear()
        if (dropped.isNotEmpty()) log("取图请求断线清理 ${dropped.size} 条")
        dropped
    }

    /** 清空但不收集（仅清队）。 */
    fun clear() {
        synchronized(lock) {
            for (priority in RequestPriority.entries) queues[priority.ordinal].clear()
            pending.clear()
        }
    }

    /** 当前排队总数（含各优先级）。 */
    fun size(): Int = synchronized(lock) { pending.size }

    /** 某优先级的排队数。 */
    fun sizeOf(priority: RequestPriority): Int = synchronized(lock) { queues[priority.ordinal].size }

    // Turns false once a request is dequeued, even if it is still executing.
    fun hasPending(key: String): Boolean = synchronized(lock) { pending.containsKey(key) }

    fun pendingKeys(): List<String> = synchronized(lock) { pending.keys.toList() }
}
