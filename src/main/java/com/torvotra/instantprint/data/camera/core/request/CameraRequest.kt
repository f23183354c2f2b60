/*
 * Represents one image fetch as RequestQueue stores it. The identity fields form a merge key, and
 * priority stays mutable so the queue can promote it. Whoever executes the request completes the
 * result deferred while callers await it. The generation snapshot lets the queue drop requests
 * from an older device generation.
 */
package com.torvotra.instantprint.data.camera.core.request

import com.torvotra.instantprint.data.camera.CameraObjectLevel
import kotlinx.coroutines.CompletableDeferred

/**
 * 取图请求：面向「请求 + generation」的队列中的一个待办单元。
 *
 * 单飞合并：同一对象同一级别同分片参数的请求只保留一个在队（key = handle@level:offset:length）。
 */
class CameraRequest(
    /** 目标对象句柄。 */
    val handle: Int,

    /** 请求的目标分级层级。 */
    val level: CameraObjectLevel,

    /** 当前所处队列的优先级；高优提升时会被改写。 */
    var priority: RequestPriority,

    /** 入队时捕获的设备代际快照，用于清理旧代际请求。 */
    val generation: Long,

    /** 请求的唯一 ID；可为空。 */
    val uniqueId: String? = null,

    /** 预览渐进分片偏移。 */
    val partialOffset: Int = 0,

    /** 预览渐进分片长度；0 表示完整预览图。 */
    val partialLength: Int = 0,

    /** 创建时间。 */
    val atMillis: Long = System.currentTimeMillis(),
) {
    /** 请求结果，由执行方完成，请求方异步等待。 */
    val result: CompletableDeferred<CameraRequestResult> = CompletableDeferred()

    /** 是否为预览的部分分片请求。 */
    val isPartial: Boolean
        get() = level == CameraObjectLevel.PREVIEW && partialLength > 0

    /** 合并键：同对象同级别且同分片参数 = 重复请求，后者复用前者结果。 */
    val key: String get() = "$handle@${level.level}:$partialOffset:$partialLength"

    /**
     * Shows the handle in hex and leaves out uniqueId and the partial offset and length.
     */
    override fun toString(): String =
        "CameraRequest(handle=0x${handle.toString(16)}, level=${level.label}, " +
                "priority=${priority.label}, gen=$generation)"
}
