/*
 * Turns camera-side callbacks into CameraEvent objects stamped with the current connection
 * generation and wall-clock time, then publishes them on the CameraEventBus. Object, USB-attach
 * and camera-info events pass through emitIfFresh, which drops events from a stale generation and
 * skips repeats of the same generation, event class and key. The other events go straight to the
 * bus unchecked. onNewGeneration should be called when the generation advances; otherwise keys
 * keep accumulating in the dedup set.
 */
package com.torvotra.instantprint.data.camera.core.event

import com.torvotra.instantprint.data.camera.ConnectionGeneration
import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum

/**
 * 客户端侧事件路由。
 *
 * - **代号校验**：经 [emitIfFresh] 发出的事件若不属于当前连接代，一律丢弃。
 * - **去重本**：同一 (generation, 事件类型, 去重键) 的二次事件跳过。
 *   `seen` 维护在本实例里，每次 [onNewGeneration] 时清空。
 * - 路由结果通过 [CameraEventBus] 分发。
 */
class CameraEventRouter(
    private val bus: CameraEventBus,
    private val generation: ConnectionGeneration,
    private val log: (String) -> Unit = {}
) {
    /** 本代（gen）已见事件键集合，用于粗粒度去重。 */
    private val seen = LinkedHashSet<String>()

    /** 每代开始时调用，重置去重本。 */
    fun onNewGeneration() {
        // Keys already contain the generation, so old entries could not collide with new ones;
        // clearing only keeps the set from growing.
        seen.clear()
        log("事件路由：代际切换至 ${generation.current}，清空去重本")
    }

    // ── USB ──
    fun onUsbAttached(vendorId: Int, productId: Int, deviceKey: String) {
        // Repeated attach reports for the same deviceKey within one generation are emitted once,
        // while detach and connectivity below bypass both checks.
        emitIfFresh(
            CameraEvent.UsbDeviceAttached(vendorId, productId, deviceKey, generation.current, now()),
            dedupKey = deviceKey
        )
    }

    fun onUsbDetached(deviceKey: String?) {
        bus.emit(CameraEvent.UsbDeviceDetached(deviceKey, generation.current, now()))
    }

    fun onUsbConnectivity(connected: Boolean) {
        bus.emit(CameraEvent.UsbConnectivityChange(connected, generation.current, now()))
    }

    // ── CameraAdded / RemovedObject ──
    fun onObjectAdded(handle: Int, storageId: Int, format: Int, uniqueId: String? = null) {
        // Keyed by handle only: a second ObjectAdded for handle 42 in generation 3 (key
        // "3:ObjectAdded:42") is skipped even if its uniqueId differs.
        emitIfFresh(
            CameraEvent.ObjectAdded(handle, storageId, format, uniqueId, generation.current, now()),
            dedupKey = handle
        )
    }

    fun onObjectAddedV5(
        handle: Int,
        storageId: Int,
        format: Int,
        serial: String,
        source: ObjectAddedSource
    ) {
        // The event class name is part of the key, so this event and ObjectAdded for the same
        // handle are deduplicated independently of each other.
        emitIfFresh(
            CameraEvent.ObjectAddedV5(
                handle, storageId, format, serial, source, generation.current, now()
            ),
            dedupKey = handle
        )
    }

    fun onObjectRemoved(handle: Int) {
        // A second removal of the same handle within one generation is skipped, even after that
        // handle was added again.
        emitIfFresh(
            CameraEvent.ObjectRemoved(handle, generation.current, now()),
            dedupKey = handle
        )
    }

    fun onObjectListChanged(brandNewHandles: List<Int> = emptyList()) {
        // A non-empty list selects the V5 event that carries the new handles. The default empty
        // list emits the plain list-changed event.
        if (brandNewHandles.isNotEmpty()) {
            bus.emit(
                CameraEvent.ObjectListChangedV5(
                    brandNewHandles, generation.current, now()
                )
            )
        } else {
            bus.emit(CameraEvent.ObjectListChanged(generation.current, now()))
        }
    }

    fun onObjectListCleared() {
        bus.emit(CameraEvent.ObjectListCleared(generation.current, now()))
    }

    // ── Camera status ──
    fun onStatusChanged(status: CameraConnectionStatusEnum, reason: String? = null) {
        bus.emit(CameraEvent.CameraStatusChanged(status, reason, generation.current, now()))
    }

    // ── Session info ──
    fun onCameraInfo(serial: String, firmware: String, vendor: String) {
        emitIfFresh(
            CameraEvent.NewCameraInfoAcquired(serial, firmware, vendor, generation.current, now()),
            dedupKey = serial
        )
    }

    // ── FilteredObject ──
    fun onFormatFiltered(handle: Int, format: Int, displayName: String) {
        val ev = CameraEvent.AddedObjectWasDiscardedByFormatFilter(
            handle, format, displayName, generation.current, now()
        )
        bus.emit(ev)
    }

    // ── Fail events ──
    fun onActionFailed(handle: Int, stage: String, error: String?) {
        // The stage string chooses the failure type: "Level2" and "Thumbnail" map to a thumbnail
        // failure, "ObjectInfo" to an info failure, and every other string, unknown ones included,
        // to a data failure.
        val ev = when (stage) {
            "Level2", "Thumbnail" -> CameraEvent.FailedToGetObjectThumbnail(
                handle, stage, error, generation.current, now()
            )
            "ObjectInfo" -> CameraEvent.FailedToGetObjectInfo(
                handle, stage, error, generation.current, now()
            )
            else -> CameraEvent.FailedToGetObjectData(
                handle, stage, error, generation.current, now()
            )
        }
        bus.emit(ev)
    }

    fun onCommandFailed(commandName: String, responseCode: Int?) {
        bus.emit(
            CameraEvent.FailedToExecuteCommand(
                commandName, responseCode, generation.current, now()
            )
        )
    }

    // ── 内部 ──

    private fun emitIfFresh(event: CameraEvent, dedupKey: Any?) {
        // Stale events return here before touching the dedup set, so they never use up a key.
        if (!generation.isValid(event.generation)) {
            log("事件路由丢弃过期事件: ${event::class.simpleName} gen=${event.generation} current=${generation.current}")
            return
        }
        // Example: onCameraInfo with serial "S1" in generation 2 gives
        // "2:NewCameraInfoAcquired:S1"; a null dedupKey becomes the text null.
        val key = "${event.generation}:${event::class.simpleName}:$dedupKey"
        // add returns false when the key is already present, which marks the duplicate.
        if (!seen.add(key)) {
            log("事件路由去重跳过: ${event::class.simpleName} key=$key")
            return
        }
        bus.emit(event)
    }

    private fun now(): Long = System.currentTimeMillis()
}
