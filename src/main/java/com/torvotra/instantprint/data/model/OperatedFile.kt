/*
 * Records one operated file's print count, time, skip flag and code, keyed by fileName.
 */
package com.torvotra.instantprint.data.model

data class OperatedFile(
    val fileName: String = "",
    val printedCount: Int = 0,
    val timestamp: Long = 0,
    val skipped: Boolean = false,
    val code: String = ""
) {
    /** 电脑端以文件名区分照片。 */
    val id: String get() = fileName
}
