/*
 * Gives one shared entry point to the pending-confirm file store in the app's files directory.
 * Each function resolves the store for the context and delegates to it, so callers never handle
 * the file or the lock themselves.
 */
package com.torvotra.instantprint.data.local

import android.content.Context
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** 待确认上传记录，保存在 photo_live_pending_confirm.json 中。 */
object PhotoPendingConfirmStore {
    private val stores = ConcurrentHashMap<String, PhotoPendingConfirmFileStore>()

    private fun store(context: Context): PhotoPendingConfirmFileStore {
        // Using applicationContext makes every Activity or Service context resolve to the same
        // file path.
        val file = File(context.applicationContext.filesDir, "photo_live_pending_confirm.json")
        // Caching by absolute path keeps one instance, and so one lock, per file; separate
        // instances could interleave load-and-write cycles and lose records.
        return stores.getOrPut(file.absolutePath) { PhotoPendingConfirmFileStore(file) }
    }

    fun add(context: Context, records: List<Record>) {
        store(context).add(records)
    }

    fun remove(context: Context, albumId: Int, objectKeys: Set<String>) {
        store(context).remove(albumId, objectKeys)
    }

    fun records(context: Context, albumId: Int): List<Record> {
        return store(context).records(albumId)
    }

    /**
     * Fields are stored under snake_case JSON names. The file store rejects any record with
     * albumId of zero or below, or with a blank objectKey, filename or itemId.
     */
    data class Record(
        @SerializedName("album_id") val albumId: Int,
        @SerializedName("object_key") val objectKey: String,
        @SerializedName("filename") val filename: String,
        @SerializedName("original_name") val originalName: String,
        @SerializedName("item_id") val itemId: String,
        @SerializedName("public_url") val publicUrl: String,
        @SerializedName("content_type") val contentType: String,
        @SerializedName("width") val width: Int,
        @SerializedName("height") val height: Int,
        @SerializedName("taken_at") val takenAt: String?,
        @SerializedName("crc64") val crc64: String?,
        @SerializedName("category_id") val categoryId: Int?,
        @SerializedName("retouch_status") val retouchStatus: String?,
        @SerializedName("compress_level") val compressLevel: String,
        @SerializedName("force_upload") val forceUpload: Boolean,
        @SerializedName("created_at") val createdAt: Long,
    )
}
