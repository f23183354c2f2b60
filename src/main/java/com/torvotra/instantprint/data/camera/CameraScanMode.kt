/*
 * Scan modes, each holding a string resource key, a label and a description: FAST reads only newly
 * added photos, while ACCURATE ignores the cache and scans everything.
 */
package com.torvotra.instantprint.data.camera

/**
 * USB 相机扫描模式。
 *
 * FAST：只读取新增照片，跳过已缓存的，速度快但可能遗漏（相机删图/重新编号/换卡）。
 * ACCURATE：忽略缓存，扫描相机所有照片，最准但慢。
 *
 * [labelKey]：字符串资源 key
 */
enum class CameraScanMode(val labelKey: String, val label: String, val desc: String) {
    FAST(
        "fast_mode_des",
        "快速扫描",
        "只读取新增的照片，已缓存数据无需再次读取。读取速度更快，仅在相机删图、相机重新编号、或换卡情况下可能出现漏图等问题"
    ),
    ACCURATE(
        "accurate_mode_des",
        "精准扫描",
        "忽略已缓存数据，精准扫描相机所有数据。勾选后扫描更精准，但速度稍慢。建议在删片、重编号、换卡后勾选，避免遗漏新照片。"
    ),
}
