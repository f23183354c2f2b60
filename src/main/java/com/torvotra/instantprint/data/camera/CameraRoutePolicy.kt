/*
 * Maps a camera brand and USB mode to a route, optionally forcing MTP for brands in a fallback
 * set. The runtime fallback set lives in this singleton for the whole process, is changed through
 * the mark and clear methods, and is read live by resolveRuntime.
 */
package com.torvotra.instantprint.data.camera

import java.util.concurrent.ConcurrentHashMap

/** 品牌 → 链路决策表。 */
object CameraRoutePolicy {

    /** 默认就走 MTP 的品牌。 */
    val MTP_DEFAULT_BRANDS: Set<CameraBrand> = setOf(
        CameraBrand.PENTAX,
        CameraBrand.OLYMPUS,
        CameraBrand.RICOH
    )

    /** 品牌 + 当前 USB 模式 → 链路。读卡器恒为 card-reader 链路。 */
    fun resolve(brand: CameraBrand, mode: UsbConnectionMode): CameraRoute = when {
        // Order matters: a card reader wins over any mode and MTP mode wins over brand, e.g.
        // PENTAX in a mode other than MTP still gets MTP.
        brand == CameraBrand.CARD_READER -> CameraRoute.CARD_READER
        mode == UsbConnectionMode.MTP -> CameraRoute.MTP
        brand in MTP_DEFAULT_BRANDS -> CameraRoute.MTP
        else -> CameraRoute.PTP
    }

    /**
     * 带 MTP 回退的决策：[mtpFallback] 中的品牌（读卡器除外）走 MTP，
     * 其余同 [resolve]。
     */
    fun resolveWithFallback(
        brand: CameraBrand,
        mode: UsbConnectionMode,
        mtpFallback: Set<CameraBrand>
    ): CameraRoute = if (brand != CameraBrand.CARD_READER && brand in mtpFallback) {
        CameraRoute.MTP
    } else {
        resolve(brand, mode)
    }

    /** 运行时被标记为回退到 MTP 的品牌（线程安全集合）。 */
    private val runtimeMtpFallback: MutableSet<CameraBrand> = ConcurrentHashMap.newKeySet()

    /**
     * Marking the card reader changes nothing, since both resolvers check it first.
     */
    fun markMtpFallback(brand: CameraBrand) {
        runtimeMtpFallback.add(brand)
    }

    /** 移除某品牌的运行时 MTP 回退标记。 */
    fun clearMtpFallback(brand: CameraBrand) {
        runtimeMtpFallback.remove(brand)
    }

    /** 清除所有运行时 MTP 回退标记。 */
    fun clearAllMtpFallback() {
        runtimeMtpFallback.clear()
    }

    /** 当前运行时回退品牌的只读快照。 */
    fun mtpFallbackBrands(): Set<CameraBrand> = runtimeMtpFallback.toSet()

    /** 该品牌当前是否处于运行时 MTP 回退。 */
    fun isMtpFallback(brand: CameraBrand): Boolean = brand in runtimeMtpFallback

    /** 结合运行时回退标记解析链路。 */
    fun resolveRuntime(brand: CameraBrand, mode: UsbConnectionMode): CameraRoute =
        resolveWithFallback(brand, mode, runtimeMtpFallback)
}
