/*
 * Supplies the name rules for scanning a memory card: which file names count as images and which
 * directories are skipped.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 读卡器分支: 判断文件是否为图片、目录是否应跳过的纯函数。
 *
 *  - 仅 `.jpg / .jpeg / .png` 视为图片
 *  - 跳过隐藏目录、`LOST.DIR` 及 [SKIP_DIRS] 中的目录
 */
class RetrieveObjectHandlesOfTypeInCardAction {

    /** 是否符合图片规则 */
    fun isImageFile(name: String): Boolean {
        val n = name.lowercase()
        // Case is ignored, so IMG_01.JPG matches while .heic or .gif files do not.
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
    }

    /** 是否需要跳过该目录 (Android、隐藏、回收站等) */
    fun shouldSkipDir(name: String): Boolean {
        if (name.startsWith(".")) return true
        if (name.equals("LOST.DIR", ignoreCase = true)) return true
        // This set lookup is case-sensitive, unlike the LOST.DIR check above, so android is not
        // skipped here.
        if (name in SKIP_DIRS) return true
        return false
    }

    companion object {
        val SKIP_DIRS = setOf(
            "Android",
            "LOST.DIR",
            "System Volume Information",
            "Trashes",
            ".Trashes",
            "dcim_backup",
            "MIADump",
            "defaults",
        )
    }
}
