/*
 * Enumerates camera connection phases, each with a text key, a display label and three flags:
 * whether the camera counts as connected, whether the user must act, and whether the phase is
 * terminal. isCameraSettingIssue groups the three phases that call for changing camera settings.
 */
package com.torvotra.instantprint.data.camera

/**
 * 相机连接阶段（带 UI 文案）。
 */
enum class CameraPhase(
    val labelKey: String,
    val label: String,
    val isConnected: Boolean,
    val needsUserAction: Boolean,
    val isTerminal: Boolean = false
) {
    IDLE("list_top_camera_connect_your_camera", "请连接您的相机与手机", false, true, false),

    /**
     * SCANNING and CONNECTING share one labelKey and differ only in their label.
     */
    SCANNING("list_top_camera_connecting", "正在扫描相机", false, false, false),

    // 设备已找到但尚无 USB 权限
    WAITING_PERMISSION("list_top_camera_waiting_permission", "等待授权", false, true, false),
    // 未获得 USB 权限
    NO_PERMISSION("list_top_camera_no_permission", "未获得USB权限", false, true, true),

    CONNECTING("list_top_camera_connecting", "相机连接中", false, false, false),

    INITIALIZING("list_top_camera_startingUp", "相机启动中", true, false, false),

    WORKING("list_top_camera_connected", "相机已连接", true, false, false),

    DISCONNECTED("list_top_camera_not_connected", "连接已断开", false, true, false),

    INCOMPATIBLE("incompatibleCamera", "相机不兼容", false, true, true),

    MODE_NOT_SUPPORTED("ptp_camera_not_support", "相机连接模式不支持", false, true, true),

    POWER_OFF("cameraPoweredOff", "相机已关机", false, true, true),

    /**
     * CARD_UNAVAILABLE and DEST_NOT_CONFIGURED keep isConnected true while still needing user
     * action.
     */
    CARD_UNAVAILABLE("noSdCard", "存储卡不可用，请检查", true, true, true),

    DEST_NOT_CONFIGURED("camera_operation_college_tip", "索尼相机需设置\"静态影像保存目的地\"", true, true, false),

    ERROR("list_top_camera_connection_error", "连接错误", false, true, false),

    FATAL("camera_should_be_reboot", "相机内部错误", false, true, true);

    /// 需要用户调整相机设置。
    val isCameraSettingIssue: Boolean
        get() = this == MODE_NOT_SUPPORTED || this == DEST_NOT_CONFIGURED || this == INCOMPATIBLE
}
