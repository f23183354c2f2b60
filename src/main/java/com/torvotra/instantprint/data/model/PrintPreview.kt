/*
 * Describes one print preview: image, file details, its position in a total, version and detected
 * person counts.
 */
package com.torvotra.instantprint.data.model

data class PrintPreview(
    val image: String = "",
    val fileName: String = "",
    val printedCount: Int = 0,
    val fileSize: Long = 0,
    val previewSize: Int = 0,
    val faceCount: Int = 0,
    val bodyCount: Int = 0,
    val index: Int = 0,
    val total: Int = 0,
    val version: Int = 0,
    val code: String = ""
) {
    /**
     * Prefers bodyCount, then faceCount, else 1; e.g. 0 bodies and 2 faces gives 2.
     */
    val detectedCount: Int
        get() = when {
            bodyCount > 0 -> bodyCount
            faceCount > 0 -> faceCount
            else -> 1
        }
}
