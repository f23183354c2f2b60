/*
 * USB working modes inferred from descriptors, each with a display label and description. Of the
 * two derived flags, only PTP_OR_MTP claims marked upload, while live capture also allows
 * VENDOR_SPECIFIC.
 */
package com.torvotra.instantprint.data.camera

/**
 * USB 相机工作模式（通过 UsbDevice 接口描述符推断）
 */
enum class CameraUsbMode(val label: String, val desc: String) {
    PTP_OR_MTP(
        "PTP/MTP",
        "标准影像传输模式，支持读取列表、缩略图、原图与边拍边传（视机型而定）"
    ),
    MASS_STORAGE(
        "USB读卡器",
        "相机把存储卡当作U盘暴露，只能整体读取文件，无法边拍边传、无法读标记状态"
    ),
    VENDOR_SPECIFIC(
        "厂商自定义",
        "厂商私有 USB 模式，需要按品牌专用协议处理"
    ),
    UNKNOWN(
        "未知",
        "未能识别相机的 USB 工作模式"
    );

    /** 该模式是否可能支持边拍边传（保守估计） */
    val likelySupportsLiveCapture: Boolean
        get() = this == PTP_OR_MTP || this == VENDOR_SPECIFIC

    /** 该模式是否可能支持标记上传 */
    val likelySupportsMarkedUpload: Boolean
        get() = this == PTP_OR_MTP
}
