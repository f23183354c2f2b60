package com.torvotra.instantprint.data.camera

/**
 * 诊断反馈严重度，决定通知方式：
 *   - [TOAST]             toast 提示
 *   - [ALERT]             弹框提示
 *   - [ALERT_WITH_EXPORT] 弹框并提供导出
 */
enum class DiagnosticSeverity { TOAST, ALERT, ALERT_WITH_EXPORT }
