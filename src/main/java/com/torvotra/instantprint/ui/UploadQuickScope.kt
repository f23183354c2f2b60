/*
 * Enumerates quick upload scopes, each carrying a fixed Chinese display label.
 */
package com.torvotra.instantprint.ui

enum class UploadQuickScope(val label: String) {
    ALL("全部"),
    TODAY("今日"),
    RATED("星标"),
    PROTECTED("保护")
}
