package com.torvotra.instantprint.data.camera

/**
 * 相机连接状态。
 *
 * @param isConnected 是否已建连。
 * @param connectedCamera 已建连的相机（连接前 null）。
 * @param error 错误说明。
 * @param phase 当前阶段；标签、是否需用户操作、是否终态均由它派生。
 */
data class CameraConnectionState(
    val isConnected: Boolean = false,
    val connectedCamera: DiscoveredCamera? = null,
    val error: String? = null,
    val phase: CameraPhase = com.torvotra.instantprint.data.camera.CameraPhase.IDLE
) {
    /** UI 标签（来自 [CameraPhase.label]） */
    val phaseLabel: String get() = phase.label
    /** 是否在等用户操作（见 [CameraPhase.needsUserAction]） */
    val needsUserAction: Boolean get() = phase.needsUserAction
    /** 是否终态（见 [CameraPhase.isTerminal]） */
    val isTerminal: Boolean get() = phase.isTerminal
}
