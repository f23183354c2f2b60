/*
 * Report categories: three severity levels plus a separate diagnostic kind.
 */
package com.torvotra.instantprint.data.camera.core.event

/**
 * 报告类型代码
 */
enum class ReportType {
    INFO,
    WARNING,
    ERROR,
    DIAGNOSTIC,
}
