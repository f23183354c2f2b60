package com.torvotra.instantprint.data.camera.core

/**
 * Canon EOS 事件流类型。
 */
sealed class CanonEvent {
    /** 对象新增：handle、storageId、format 与事件码。 */
    data class Added(val handle: Int, val storageId: Int, val format: Int, val code: Int) : CanonEvent()

    /** 对象移除（单 handle）。 */
    data class Removed(val handle: Int) : CanonEvent()

    /** 对象信息变更（单 handle）。 */
    data class InfoChanged(val handle: Int) : CanonEvent()

    /** 对象评级/标记变更（单 handle）。 */
    data class RatingChanged(val handle: Int) : CanonEvent()

    /** 设备属性变更（propCode + storageId）。 */
    data class DevicePropChanged(val propCode: Int, val storageId: Int) : CanonEvent()

    /** 存储介质变更（单 storageId）。 */
    data class StorageChanged(val storageId: Int) : CanonEvent()
}
