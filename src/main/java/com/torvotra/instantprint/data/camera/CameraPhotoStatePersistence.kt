package com.torvotra.instantprint.data.camera

import android.content.Context
import android.content.SharedPreferences

/**
 * 相机照片状态持久化。
 *
 * 将已上传 / 上传失败的 ID 集合存入 SharedPreferences。
 */
class CameraPhotoStatePersistence(context: Context) {

    companion object {
        /**
         * "已上传"和"上传失败"分别存于独立 key。
         */
        private const val PREFS_NAME = "camera_photo_states"
        const val KEY_UPLOADED = "uploaded_ids"
        const val KEY_FAILED = "failed_ids"
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 读取某个 key 对应的 ID 集合。
     */
    fun readIds(key: String): Set<String> {
        // 返回新 Set 防外部 mutate
        return try {
            // The copy detaches the result from the set SharedPreferences returns, which must not
            // be modified.
            prefs.getStringSet(key, emptySet())?.toSet() ?: emptySet()
        } catch (e: Exception) {
            // A read failure looks the same as having no saved IDs.
            emptySet()
        }
    }

    /**
     * 写入某个 key 对应的 ID 集合(整体覆盖)。
     */
    fun writeIds(key: String, ids: Set<String>) {
        try {
            // apply() writes asynchronously, and the whole stored set is replaced.
            prefs.edit().putStringSet(key, ids.toSet()).apply()
        } catch (e: Exception) {
            // 持久化失败不影响运行时
        }
    }

    /**
     * 清空持久化数据。
     */
    fun clearAll() {
        try {
            // Clears both keys and anything else in this preferences file.
            prefs.edit().clear().apply()
        } catch (_: Exception) {
            // ignore
        }
    }
}
