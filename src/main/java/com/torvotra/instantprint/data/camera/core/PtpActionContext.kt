package com.torvotra.instantprint.data.camera.core

/**
 * 共享上下文：动作执行时可见的设备句柄、命令执行器与日志。
 *
 * [device] 默认 null。
 */
class PtpActionContext(
    val device: PtpUsbDeviceV2? = null,
    val sync: PtpCommandExecutor,
    val log: (String) -> Unit
)
