package com.torvotra.instantprint.data.camera

/**
 * USB 相机诊断日志等级。
 *
 * [weight] 等级权重：ERROR=2 / WARN=1
 */
enum class DiagnosticLevel(val weight: Int) {
    /**
     * Weight rises with declaration order, so ordinal and weight sort alike.
     */
    WARN(1),
    ERROR(2),
}
