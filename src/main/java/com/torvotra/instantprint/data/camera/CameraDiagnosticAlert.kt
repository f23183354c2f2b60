package com.torvotra.instantprint.data.camera

/** 一条相机诊断提示。 */
data class CameraDiagnosticAlert(
    val group: CameraDiagnosticGroup,   // 诊断类型
    val hitCount: Int,                  // 该类型命中次数
    val firstCode: Int,                 // 触发它的原始错误码（排查用）
) {
    /** 是否需要导出日志（severity = ALERT_WITH_EXPORT） */
    val needsLogExport: Boolean get() = group.severity == DiagnosticSeverity.ALERT_WITH_EXPORT
    /** 是否仅 toast（severity = TOAST） */
    val isToastOnly: Boolean get() = group.severity == DiagnosticSeverity.TOAST
}
