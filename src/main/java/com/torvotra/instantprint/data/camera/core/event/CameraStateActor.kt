/*
 * Keeps a StateFlow of the camera connection status by collecting bus events in one coroutine
 * launched on the supplied scope. Status-change events set the status when it differs, a USB
 * disconnect forces DISCONNECTED, Sony warning events are only logged, and other events are
 * ignored. The bus has no replay, so events emitted before start never reach this actor. stop
 * cancels the collector, and a later start launches a new one.
 */
package com.torvotra.instantprint.data.camera.core.event

import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * `CameraStateActor` — 根据总线事件维护相机连接状态。
 *
 * - 订阅 [CameraEventBus.events]，处理 [CameraEvent.CameraStatusChanged] 和
 *   [CameraEvent.UsbConnectivityChange]（断开即强制 DISCONNECTED），并记录 Sony 警告事件。
 * - 外层读取 [state] StateFlow 即可。
 * - 所有写入都在同一个收集协程中按顺序完成。
 */
class CameraStateActor(
    private val bus: CameraEventBus,
    private val scope: CoroutineScope,
    initial: CameraConnectionStatusEnum = CameraConnectionStatusEnum.NOT_CONNECT,
    private val log: (String) -> Unit = {}
) {

    private val _state = MutableStateFlow(initial)
    val state: StateFlow<CameraConnectionStatusEnum> = _state.asStateFlow()

    private var job: Job? = null

    fun start() {
        // Prevents a second collector while one is running; a cancelled or finished job lets start
        // launch again.
        if (job?.isActive == true) return
        job = scope.launch {
            bus.events.collect { event ->
                when (event) {
                    is CameraEvent.CameraStatusChanged -> {
                        // StateFlow already ignores equal values; this check keeps non-transitions
                        // out of the log.
                        if (_state.value != event.status) {
                            log("状态流转: ${_state.value} → ${event.status} ${event.reason ?: ""}")
                            _state.value = event.status
                        }
                    }
                    is CameraEvent.UsbConnectivityChange -> {
                        // USB 断开时立即置为 DISCONNECTED。
                        if (!event.connected && _state.value != CameraConnectionStatusEnum.DISCONNECTED) {
                            log("USB 断开 ⇒ 状态强制 DISCONNECTED")
                            // A connected=true event changes nothing here, so a later
                            // CameraStatusChanged must move the state out of DISCONNECTED.
                            _state.value = CameraConnectionStatusEnum.DISCONNECTED
                        }
                    }
                    is CameraEvent.SonyConnectionModeWarning -> {
                        log("⚠ 连接模式警告: ${event.detail}")
                    }
                    is CameraEvent.SonyStorageDestWarning -> {
                        log("⚠ 存储目的地警告: ${event.detail}")
                    }
                    else -> Unit  // 其它事件在此忽略
                }
            }
        }
    }

    fun stop() {
        // Cancelling leaves state at its last value rather than resetting it to initial.
        job?.cancel()
        job = null
    }
}
