/*
 * Scan limits where count is the photo cap, except -1 for ALL and 0 for CUSTOM, which needsInput
 * flags for user entry.
 */
package com.torvotra.instantprint.data.camera

/**
 * USB 相机扫描范围。
 * count 取值：0=CUSTOM（用户输入）、-1=ALL（无限制）、50/100/200=预设。
 */
enum class CameraScanScope(val label: String, val count: Int) {
    COUNT_50("扫描50张", 50),
    COUNT_100("扫描100张", 100),
    COUNT_200("扫描200张", 200),
    ALL("扫描全部", -1),
    CUSTOM("自定义数量", 0);

    fun isAll(): Boolean = this == ALL
    val needsInput: Boolean
        get() = this == CUSTOM
}
