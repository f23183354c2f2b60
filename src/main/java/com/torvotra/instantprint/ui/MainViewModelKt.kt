/*
 * Pins the JVM class name holding this file's top-level functions.
 */
@file:JvmName("MainViewModelKt")

package com.torvotra.instantprint.ui

/**
 * 由上传文件名生成合成文件名：去掉扩展名并 trim 后，取从第一个数字开始的后缀，拼成 `C-<后缀>.jpg`。
 * 例：`IMG_0050.CR2` → `C-0050.jpg`（为空或没有数字时返回 null）
 */
fun compositeNameOfUpload(uploadName: String): String? {
    val stem = uploadName.substringBeforeLast('.', uploadName).trim()
    if (stem.isBlank()) return null
    // Keeps everything from the first digit on, e.g. "A1_B" → "1_B".
    val digits = stem.indexOfFirst { it.isDigit() }.let { if (it < 0) "" else stem.substring(it) }
    if (digits.isBlank()) return null
    return "C-$digits.jpg"
}
