package com.torvotra.instantprint.data.camera

/** 品牌实际走的链路。决策见 [CameraRoutePolicy]。 */
enum class CameraRoute {
    /** PTP 直连。 */
    PTP,
    /** MTP 文件通道。 */
    MTP,
    /** 读卡器。 */
    CARD_READER
}
