package com.torvotra.instantprint.data.camera

/**
 * MTP/PTP 通用源的品牌入选闸门。
 *
 * Sony/Nikon/Fujifilm/Panasonic 交给各自的专属路径，不走这条通用 MTP 管线。
 *
 * 纯函数对象，无 Android 依赖。
 */
object MtpBrandGate {

    /** 品牌判定结论。 */
    enum class Verdict {
        /** 允许走通用 MTP/PTP 管线（非专属、已识别的品牌）。 */
        ACCEPT,

        /** 检测品牌为 [CameraBrand.UNKNOWN] ⇒ 拒绝。 */
        SKIP_UNKNOWN_BRAND,

        /** [CameraBrand.SONY]/[CameraBrand.NIKON]/[CameraBrand.FUJIFILM]/[CameraBrand.PANASONIC]
         *  有专属路径 ⇒ 拒绝，交给对应源处理。 */
        SKIP_PTP_DEDICATED,

        /** 调用方指定的品牌与实际检测品牌不符 ⇒ 拒绝（避免误选错误的源）。*/
        SKIP_BRAND_MISMATCH,
    }

    /** 判定通用 MTP/PTP 源对 [detected] 品牌（+可选的 [requested] 品牌）是否入选。 */
    fun judge(detected: CameraBrand, requested: CameraBrand?): Verdict = when {
        // 未知品牌: 最保守拒绝，不冒险走通用通道
        detected == CameraBrand.UNKNOWN -> Verdict.SKIP_UNKNOWN_BRAND
        // 专属品牌：让专属路径处理
        detected in PTP_DEDICATED_BRANDS -> Verdict.SKIP_PTP_DEDICATED
        // 指定了品牌但与实际品牌不符：防错选另一台
        requested != null && requested != CameraBrand.UNKNOWN && requested != detected ->
            Verdict.SKIP_BRAND_MISMATCH
        else -> Verdict.ACCEPT
    }

    /** 是否应入选通用 MTP/PTP 源。等价于 [judge] == [Verdict.ACCEPT]。 */
    fun accepts(detected: CameraBrand, requested: CameraBrand?): Boolean =
        judge(detected, requested) == Verdict.ACCEPT

    // 专属 PTP 家族：只应走各品牌源，不与通用 MTP/PTP 争抢。
    val PTP_DEDICATED_BRANDS = setOf(
        CameraBrand.SONY,
        CameraBrand.NIKON,
        CameraBrand.FUJIFILM,
        CameraBrand.PANASONIC,
    )
}
