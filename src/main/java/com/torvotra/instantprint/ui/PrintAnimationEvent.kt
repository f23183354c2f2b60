/*
 * Holds the file name, count and optional thumbnail path for a print animation.
 */
package com.torvotra.instantprint.ui

data class PrintAnimationEvent(
    val fileName: String,
    val count: Int,
    val thumbPath: String? = null  // 缩略图路径
)
