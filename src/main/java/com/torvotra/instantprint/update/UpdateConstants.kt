/*
 * Names the private preferences file and the keys that UpdatePrefs reads and writes, plus the
 * 24-hour gap that shouldCheck compares against.
 */
package com.torvotra.instantprint.update

// ───────────────────── SharedPreferences 常量 ─────────────────────

const val UPDATE_PREFS_NAME = "torvotra_update_prefs"
const val KEY_LAST_CHECK_TIME = "last_check_time"
const val KEY_IGNORED_VERSION = "ignored_version"
const val KEY_DOWNLOADED_VERSION = "downloaded_version"
const val KEY_PENDING_UPDATE = "pending_update"

// ───────────────────── 检查间隔配置 ─────────────────────
const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000 // 24 小时
