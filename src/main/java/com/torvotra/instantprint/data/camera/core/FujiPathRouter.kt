package com.torvotra.instantprint.data.camera.core

/**
 * Fuji 连接根路径路由：以 PTP 链接是否成功为判定依据。
 */
object FujiPathRouter {

    enum class Path { PTP, MASS_STORAGE }

    /** USB 模式（诊断用，不作为切根唯一依据）。 */
    enum class UsbMode { PTP_TETHER, MASS_STORAGE, UNKNOWN }

    /**
     * 由设备信息推断 USB 模式（诊断用）。
     * 无设备信息 → UNKNOWN；有 JPEG → PTP 模式；无 JPEG → MASS STORAGE。
     */
    fun detectUsbMode(info: PtpDeviceInfo?): UsbMode = when {
        // This mode is only for diagnostics. route() never looks at it and decides on the PTP link
        // result alone.
        info == null -> UsbMode.UNKNOWN
        info.hasJpeg() -> UsbMode.PTP_TETHER
        else -> UsbMode.MASS_STORAGE
    }

    /**
     * 根路由：PTP 链接成功即 PTP 根，否则为大容量根。
     *
     * @param ptpLinkSucceeded PTP 链接是否已成功
     */
    fun route(
        ptpLinkSucceeded: Boolean,
    ): Path =
        if (ptpLinkSucceeded) Path.PTP else Path.MASS_STORAGE
}
