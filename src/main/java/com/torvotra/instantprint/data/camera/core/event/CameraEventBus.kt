/*
 * Fans camera events out to collectors through a SharedFlow with no replay and a 256-slot extra
 * buffer. emit never suspends: when tryEmit is refused, the event is dropped, counted in
 * droppedCount and logged.
 */
package com.torvotra.instantprint.data.camera.core.event

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 内部事件总线。
 *
 * - 背压策略：**额外缓冲容量 256**，缓冲满时 [MutableSharedFlow.tryEmit] 失败，事件被丢弃。
 *   这里用 [MutableSharedFlow] + 手动 [emit] 实现"丢弃 + 记日志"，便于统计丢事件次数。
 * - 订阅方使用 [events] 的 [SharedFlow]。
 */
class CameraEventBus(
    private val log: (String) -> Unit = {}
) {
    private val _events = MutableSharedFlow<CameraEvent>(
        replay = 0,
        extraBufferCapacity = BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    val events: SharedFlow<CameraEvent> = _events.asSharedFlow()

    /** 被丢弃事件累计数——用于诊断。 */
    @Volatile var droppedCount: Int = 0
        private set

    fun emit(event: CameraEvent) {
        // With SUSPEND overflow, tryEmit returns false only while collectors exist and the buffer
        // is full. With no collectors it succeeds and the event is lost, since replay is 0.
        val ok = _events.tryEmit(event)
        if (!ok) {
            droppedCount++
            log("事件总线背压丢事件: ${event::class.simpleName}（累计丢弃 $droppedCount）")
        }
    }

    companion object {
        private const val BUFFER_CAPACITY = 256
    }
}
