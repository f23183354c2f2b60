/*
 * Reads and writes update state in one private SharedPreferences file: the last check time, the
 * ignored and downloaded version strings, and a pending UpdateInfo stored as one JSON string. Each
 * method opens the file itself and catches any exception, so callers never see a throw: writers
 * log a warning and drop the write, and readers fall back to a default. Writes go through apply,
 * so they are queued rather than committed before the method returns. The JSON field names used in
 * savePendingUpdate must match the ones read back in getPendingUpdate.
 */
package com.torvotra.instantprint.update

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** 更新相关的 SharedPreferences 读写工具 */
object UpdatePrefs {

    private const val TAG = "UpdatePrefs"

    /** 是否满足频率检查条件（距上次检查 >= 24小时） */
    fun shouldCheck(context: Context): Boolean {
        // If the preferences cannot be read, the check is allowed.
        return try {
            val prefs = context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
            // With no stored time, the default of 0 makes the gap huge, so the first check passes.
            val lastCheck = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
            val now = System.currentTimeMillis()
            // Example: a last check at 1,000 ms and now at 86,401,000 ms give 86,400,000, which
            // equals the interval, so the result is true; a clock set back makes the gap negative
            // and returns false.
            now - lastCheck >= CHECK_INTERVAL_MS
        } catch (_: Exception) { true }
    }

    /** 保存最后一次检查时间 */
    fun saveLastCheckTime(context: Context) {
        try {
            // Stores the current wall-clock time, which shouldCheck later subtracts from.
            context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "保存检查时间失败", e)
        }
    }

    /** 保存已下载的版本号 */
    fun saveDownloadedVersion(context: Context, version: String) {
        try {
            context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DOWNLOADED_VERSION, version)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "保存已下载版本失败", e)
        }
    }

    /** 保存被用户忽略的版本号 */
    fun saveIgnoredVersion(context: Context, version: String) {
        try {
            context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_IGNORED_VERSION, version)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "保存忽略版本失败", e)
        }
    }

    /** 获取被忽略的版本号（空字符串表示未忽略） */
    fun getIgnoredVersion(context: Context): String {
        return try {
            context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_IGNORED_VERSION, "") ?: ""
        } catch (_: Exception) { "" }
    }

    /** 保存已检测到但待下载的更新信息 */
    fun savePendingUpdate(context: Context, info: UpdateManager.UpdateInfo) {
        try {
            val json = JSONObject().apply {
                put("latestVersion", info.latestVersion)
                put("latestVersionCode", info.latestVersionCode)
                put("updateUrl", info.updateUrl)
                put("updateSize", info.updateSize)
                put("sha256", info.sha256)
                put("releaseNotes", info.releaseNotes)
                put("publishDate", info.publishDate)
            }
            context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING_UPDATE, json.toString())
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "保存待下载信息失败", e)
        }
    }

    /** 获取已检测到的待下载更新信息（从 SharedPreferences 恢复） */
    fun getPendingUpdate(context: Context): UpdateManager.UpdateInfo? {
        return try {
            val jsonStr = context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PENDING_UPDATE, "") ?: ""
            // An absent or blank entry means nothing is pending.
            if (jsonStr.isBlank()) return null
            val json = JSONObject(jsonStr)
            // Missing fields fall back to empty strings or 0, while JSON that cannot be parsed
            // lands in the catch and yields null.
            UpdateManager.UpdateInfo(
                latestVersion = json.optString("latestVersion", ""),
                latestVersionCode = json.optInt("latestVersionCode", 0),
                updateUrl = json.optString("updateUrl", ""),
                updateSize = json.optLong("updateSize", 0),
                sha256 = json.optString("sha256", ""),
                releaseNotes = json.optString("releaseNotes", ""),
                publishDate = json.optString("publishDate", "")
            )
        } catch (_: Exception) { null }
    }

    /** 清除待下载的更新信息 */
    fun clearPendingUpdate(context: Context) {
        try {
            context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_PENDING_UPDATE)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "清除待下载信息失败", e)
        }
    }
}
