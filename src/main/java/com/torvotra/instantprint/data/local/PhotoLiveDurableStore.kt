/*
 * Persists the live-photo album cache and upload bookkeeping in one SQLite database with five
 * tables: cached photos, per-photo upload tasks, upload checkpoints, multipart upload progress and
 * per-album upload settings. Task and checkpoint rows are keyed by a string that missionId builds
 * from the album id and file key, while the photo and multipart tables use the album id and file
 * key pair directly. syncAlbum writes an album's whole item list into both the photo and task
 * tables in one transaction, and the load methods rebuild items and task state from those rows.
 * Multipart progress is read, changed and written back as a whole row, with part lists stored as
 * JSON text.
 */
package com.torvotra.instantprint.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import org.json.JSONArray

/**
 * Keeps no cached state of its own; every call reads or writes the database through the helper.
 */
class PhotoLiveDurableStore(context: Context) {
    companion object {
        private const val DB_NAME = "photo_live_durable.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored number on the next
         * open, so a matching migration block has to be added there.
         */
        private const val DB_VERSION = 6
    }

    /**
     * Built on the application context, so the store keeps no reference to the caller's context.
     * The database file is opened, and onCreate or onUpgrade run, on the first readableDatabase or
     * writableDatabase access.
     */
    private val helper = object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // UNIQUE(album_id, file_key) is the conflict target that syncAlbum's REPLACE relies on
            // to keep one row per photo.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS cached_photo (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  album_id INTEGER NOT NULL,
                  file_key TEXT NOT NULL,
                  uri TEXT NOT NULL,
                  filename TEXT NOT NULL,
                  file_size INTEGER DEFAULT 0,
                  width INTEGER DEFAULT 0,
                  height INTEGER DEFAULT 0,
                  taken_at INTEGER DEFAULT 0,
                  status TEXT NOT NULL DEFAULT 'PENDING',
                  remote_photo_id INTEGER DEFAULT 0,
                  remote_show_url TEXT,
                  awaiting_retouch INTEGER DEFAULT 0,
                  content_type TEXT DEFAULT 'image/jpeg',
                  star_rating INTEGER DEFAULT 0,
                  revoked INTEGER DEFAULT 0,
                  remote_hidden INTEGER DEFAULT 0,
                  fail_reason TEXT,
                  create_time INTEGER NOT NULL,
                  update_time INTEGER NOT NULL,
                  UNIQUE(album_id, file_key)
                )
                """.trimIndent()
            )
            // mission_id holds the missionId string, so each album and file key pair has at most
            // one task row.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS upload_task (
                  mission_id TEXT PRIMARY KEY,
                  album_id INTEGER NOT NULL,
                  file_key TEXT NOT NULL,
                  filename TEXT NOT NULL,
                  local_path TEXT NOT NULL,
                  status TEXT NOT NULL DEFAULT 'PENDING',
                  error_code INTEGER DEFAULT 0,
                  error_msg TEXT,
                  retry_count INTEGER DEFAULT 0,
                  failure_kind TEXT DEFAULT 'UNKNOWN',
                  retryable INTEGER DEFAULT 1,
                  phase TEXT DEFAULT 'FAILED',
                  quality TEXT,
                  priority INTEGER DEFAULT 0,
                  created_at INTEGER NOT NULL,
                  updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Serves the album_id filters used by loadTaskStates and clearAlbumUploadCache.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_upload_task_album ON upload_task(album_id, status)")
            // Shares mission_id with upload_task, and loadTaskStates joins on it to read the
            // checkpoint state.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS upload_checkpoint (
                  mission_id TEXT PRIMARY KEY,
                  album_id INTEGER NOT NULL,
                  file_key TEXT NOT NULL,
                  state TEXT NOT NULL DEFAULT 'PREPARED',
                  quality TEXT,
                  payload TEXT,
                  create_time INTEGER NOT NULL,
                  update_time INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // One row per album, where auto_upload -1 stands for no stored choice.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS upload_config (
                  album_id INTEGER PRIMARY KEY,
                  compress_level TEXT NOT NULL DEFAULT 'original',
                  quality_type INTEGER DEFAULT 0,
                  quality_value INTEGER DEFAULT 0,
                  longest_side INTEGER DEFAULT 0,
                  auto_upload INTEGER DEFAULT -1,
                  update_time INTEGER NOT NULL
                )
                """.trimIndent()
            )
            createMultipartStateTable(db)
        }

        // Each block runs when the stored version is below its number, so a database at version 1
        // runs all five blocks in order. Because failures are ignored, a column that already
        // exists does not abort the upgrade.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Each migration statement is attempted on its own; failures are ignored.
            if (oldVersion < 2) {
                runCatching { db.execSQL("ALTER TABLE cached_photo ADD COLUMN content_type TEXT DEFAULT 'image/jpeg'") }
                runCatching { db.execSQL("ALTER TABLE cached_photo ADD COLUMN star_rating INTEGER DEFAULT 0") }
                runCatching { db.execSQL("ALTER TABLE cached_photo ADD COLUMN revoked INTEGER DEFAULT 0") }
                runCatching { db.execSQL("ALTER TABLE cached_photo ADD COLUMN fail_reason TEXT") }
            }
            if (oldVersion < 3) {
                createMultipartStateTable(db)
            }
            if (oldVersion < 4) {
                runCatching { db.execSQL("ALTER TABLE upload_config ADD COLUMN auto_upload INTEGER DEFAULT -1") }
            }
            if (oldVersion < 5) {
                runCatching { db.execSQL("ALTER TABLE cached_photo ADD COLUMN remote_hidden INTEGER DEFAULT 0") }
            }
            if (oldVersion < 6) {
                runCatching { db.execSQL("ALTER TABLE upload_task ADD COLUMN failure_kind TEXT DEFAULT 'UNKNOWN'") }
                runCatching { db.execSQL("ALTER TABLE upload_task ADD COLUMN retryable INTEGER DEFAULT 1") }
                runCatching { db.execSQL("ALTER TABLE upload_task ADD COLUMN phase TEXT DEFAULT 'FAILED'") }
            }
        }
    }

    /**
     * Mirrors an in-memory album list into storage. Every item is upserted into cached_photo and
     * upload_task, then the album's photos that are missing from the list are deleted, all inside
     * one transaction so that a failure rolls back every row. An empty list returns early and
     * never prunes the album, so an album's photos cannot be cleared through this method.
     */
    fun syncAlbum(albumId: Int, items: List<PhotoLiveItem>) {
        if (items.isEmpty()) return
        val now = System.currentTimeMillis()
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            items.forEach { item ->
                val missionId = missionId(albumId, item.id)
                // REPLACE on the UNIQUE(album_id, file_key) constraint deletes the old row and
                // inserts a new one. As a result create_time is reset to now on every sync and the
                // AUTOINCREMENT id grows, so loadAllCachedPhotoItems, which orders by id, returns
                // items in the order of the latest synced list.
                db.insertWithOnConflict("cached_photo", null, ContentValues().apply {
                    put("album_id", albumId)
                    put("file_key", item.id)
                    put("uri", item.uri)
                    put("filename", item.filename)
                    put("file_size", item.size)
                    put("width", item.width)
                    put("height", item.height)
                    put("taken_at", item.dateTaken)
                    put("status", item.status.name)
                    put("remote_photo_id", item.remotePhotoId)
                    put("remote_show_url", item.remoteShowUrl)
                    put("awaiting_retouch", if (item.awaitingRetouch) 1 else 0)
                    put("content_type", item.contentType)
                    put("star_rating", item.starRating)
                    put("revoked", if (item.revoked) 1 else 0)
                    put("remote_hidden", if (item.remoteHidden) 1 else 0)
                    put("fail_reason", item.failReason)
                    put("create_time", now)
                    put("update_time", now)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                val updateValues = ContentValues().apply {
                    put("mission_id", missionId)
                    put("album_id", albumId)
                    put("file_key", item.id)
                    put("filename", item.filename)
                    put("local_path", item.uri)
                    put("status", item.status.name)
                    put("error_msg", item.failReason)
                    put("failure_kind", item.failureKind.name)
                    put("retryable", if (item.retryable) 1 else 0)
                    put("phase", item.phase.name)
                    put("retry_count", item.retryCount)
                    // quality is cleared to NULL on every sync, for both new and existing task
                    // rows.
                    put("quality", null as String?)
                    put("updated_at", now)
                }
                // Only whether a row exists is used; the selected columns are not read. Updating
                // an existing row instead of replacing it keeps created_at and every column
                // missing from updateValues, such as error_code and priority.
                val hasTask = db.rawQuery(
                    "SELECT retry_count, created_at FROM upload_task WHERE mission_id=?",
                    arrayOf(missionId)
                ).use { it.moveToFirst() }
                if (!hasTask) {
                    updateValues.put("created_at", now)
                    // On first insert the stored retry_count comes from the status, 1 for FAILED
                    // and 0 otherwise, and overrides the item.retryCount put above. Later syncs
                    // store item.retryCount as given.
                    updateValues.put("retry_count", if (item.status == PhotoLiveUploadStatus.FAILED) 1 else 0)
                    db.insertWithOnConflict("upload_task", null, updateValues, SQLiteDatabase.CONFLICT_REPLACE)
                } else {
                    db.update("upload_task", updateValues, "mission_id=?", arrayOf(missionId))
                }
            }
            // Drop cached photos of this album that are no longer in the given list.
            val keepKeys = items.map { it.id }.toSet()
            if (keepKeys.isNotEmpty()) {
                val staleKeys = mutableListOf<String>()
                // Keys are collected first and deleted after the cursor closes, so the table is
                // not changed while it is being read.
                db.rawQuery("SELECT file_key FROM cached_photo WHERE album_id=?", arrayOf(albumId.toString())).use { cursor ->
                    while (cursor.moveToNext()) cursor.getString(0)?.let { if (it !in keepKeys) staleKeys += it }
                }
                // Stored keys of the album that are not in the list are deleted one by one. Only
                // cached_photo is pruned; upload_task rows for dropped photos remain.
                staleKeys.forEach { db.delete("cached_photo", "album_id=? AND file_key=?", arrayOf(albumId.toString(), it)) }
            }
            // Without this call endTransaction rolls back, so an exception from any insert, query
            // or delete above discards the whole sync.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Upserts the upload_task row for a single item, outside any transaction. Unlike syncAlbum it
     * leaves cached_photo and the quality column untouched, and a new row keeps item.retryCount
     * instead of deriving it from the status. An existing row keeps created_at.
     */
    fun updateTask(albumId: Int, item: PhotoLiveItem) {
        val now = System.currentTimeMillis()
        val missionId = missionId(albumId, item.id)
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("album_id", albumId)
            put("file_key", item.id)
            put("filename", item.filename)
            put("local_path", item.uri)
            put("status", item.status.name)
            put("error_msg", item.failReason)
            put("failure_kind", item.failureKind.name)
            put("retryable", if (item.retryable) 1 else 0)
            put("phase", item.phase.name)
            put("retry_count", item.retryCount)
            put("updated_at", now)
        }
        val exists = db.rawQuery("SELECT retry_count, created_at FROM upload_task WHERE mission_id=?", arrayOf(missionId)).use { it.moveToFirst() }
        if (!exists) {
            values.put("mission_id", missionId)
            values.put("created_at", now)
            db.insertWithOnConflict("upload_task", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } else {
            db.update("upload_task", values, "mission_id=?", arrayOf(missionId))
        }
    }

    /**
     * Flattened view of one upload_task row joined with its checkpoint and cached photo, as built
     * by loadTaskStates. status, failureKind and phase stay as the stored enum-name strings and
     * are not parsed.
     */
    data class TaskState(val status: String, val errorMsg: String?, val retryCount: Int, val checkpointState: String = "", val remotePhotoId: Long = 0, val failureKind: String = "UNKNOWN", val retryable: Boolean = true, val phase: String = "FAILED")

    /**
     * Rebuilds every cached photo of every album, grouped by album id; because of the ORDER BY,
     * the linked map keeps albums in ascending id order. Only cached_photo columns are read, so
     * task details such as failure kind, phase and retry count are not filled in here.
     */
    fun loadAllCachedPhotoItems(): Map<Int, List<PhotoLiveItem>> {
        val result = linkedMapOf<Int, MutableList<PhotoLiveItem>>()
        helper.readableDatabase.rawQuery(
            "SELECT album_id, file_key, uri, filename, file_size, width, height, taken_at, status, remote_photo_id, remote_show_url, awaiting_retouch, content_type, star_rating, revoked, fail_reason, remote_hidden FROM cached_photo ORDER BY album_id, id",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val albumId = cursor.getInt(0)
                // A NULL or unknown stored status, such as a name no longer in
                // PhotoLiveUploadStatus, falls back to PENDING instead of throwing.
                val status = runCatching { PhotoLiveUploadStatus.valueOf(cursor.getString(8) ?: PhotoLiveUploadStatus.PENDING.name) }
                    .getOrDefault(PhotoLiveUploadStatus.PENDING)
                result.getOrPut(albumId) { mutableListOf() }.add(
                    PhotoLiveItem(
                        id = cursor.getString(1),
                        uri = cursor.getString(2) ?: "",
                        filename = cursor.getString(3) ?: "",
                        size = cursor.getLong(4),
                        contentType = cursor.getString(12) ?: "image/jpeg",
                        width = cursor.getInt(5),
                        height = cursor.getInt(6),
                        dateTaken = cursor.getLong(7),
                        status = status,
                        remotePhotoId = cursor.getLong(9),
                        remoteShowUrl = cursor.getString(10),
                        awaitingRetouch = cursor.getInt(11) == 1,
                        starRating = cursor.getInt(13),
                        revoked = cursor.getInt(14) == 1,
                        remoteHidden = cursor.getInt(16) == 1,
                        failReason = cursor.getString(15)
                    )
                )
            }
        }
        return result
    }

    /**
     * Returns task state for one album, keyed by file key. Both joins are LEFT, so a task without
     * a checkpoint yields checkpointState "" and one without a cached photo yields remotePhotoId
     * 0. COALESCE gives NULL columns the same fallbacks as the column defaults.
     */
    fun loadTaskStates(albumId: Int): Map<String, TaskState> {
        val result = mutableMapOf<String, TaskState>()
        val db = helper.readableDatabase
        db.rawQuery(
            "SELECT t.file_key, t.status, t.error_msg, t.retry_count, COALESCE(c.state, ''), COALESCE(cp.remote_photo_id, 0), COALESCE(t.failure_kind, 'UNKNOWN'), COALESCE(t.retryable, 1), COALESCE(t.phase, 'FAILED') FROM upload_task t LEFT JOIN upload_checkpoint c ON c.mission_id = t.mission_id LEFT JOIN cached_photo cp ON cp.album_id = t.album_id AND cp.file_key = t.file_key WHERE t.album_id=?",
            arrayOf(albumId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result[cursor.getString(0)] = TaskState(
                    status = cursor.getString(1) ?: PhotoLiveUploadStatus.PENDING.name,
                    errorMsg = cursor.getString(2),
                    retryCount = cursor.getInt(3),
                    checkpointState = cursor.getString(4) ?: "",
                    remotePhotoId = cursor.getLong(5),
                    failureKind = cursor.getString(6) ?: "UNKNOWN",
                    retryable = cursor.getInt(7) != 0,
                    phase = cursor.getString(8) ?: "FAILED"
                )
            }
        }
        return result
    }

    /**
     * Upserts the checkpoint for one file. The update path keeps the original create_time and
     * mission_id, which only a new row receives. The payload column is never written here, so an
     * update leaves it as it was and a new row has NULL.
     */
    fun saveCheckpoint(albumId: Int, fileKey: String, state: String, quality: String?) {
        val now = System.currentTimeMillis()
        val missionId = missionId(albumId, fileKey)
        val db = helper.writableDatabase
        val exists = db.rawQuery("SELECT create_time FROM upload_checkpoint WHERE mission_id=?", arrayOf(missionId)).use { it.moveToFirst() }
        val values = ContentValues().apply {
            put("album_id", albumId)
            put("file_key", fileKey)
            put("state", state)
            put("quality", quality)
            put("update_time", now)
        }
        if (exists) {
            db.update("upload_checkpoint", values, "mission_id=?", arrayOf(missionId))
        } else {
            values.put("mission_id", missionId)
            values.put("create_time", now)
            db.insertWithOnConflict("upload_checkpoint", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun deleteCheckpoint(albumId: Int, fileKey: String) {
        helper.writableDatabase.delete("upload_checkpoint", "album_id=? AND file_key=?", arrayOf(albumId.toString(), fileKey))
    }

    /**
     * Deletes the album's checkpoints whose file key is not in keepFileKeys. NULL or blank stored
     * keys are never deleted, and an empty keepFileKeys removes every checkpoint of the album that
     * has a non-blank key. Deletes run one statement per key, without a transaction.
     */
    fun clearCheckpointsNotIn(albumId: Int, keepFileKeys: Collection<String>) {
        val db = helper.writableDatabase
        val keep = keepFileKeys.toSet()
        val existing = mutableListOf<String>()
        db.rawQuery("SELECT file_key FROM upload_checkpoint WHERE album_id=?", arrayOf(albumId.toString())).use { cursor ->
            while (cursor.moveToNext()) existing += cursor.getString(0).orEmpty()
        }
        existing.filter { it.isNotBlank() && it !in keep }.forEach { fileKey ->
            db.delete("upload_checkpoint", "album_id=? AND file_key=?", arrayOf(albumId.toString(), fileKey))
        }
    }

    /**
     * Removes the album's upload progress from the checkpoint, task and multipart tables, but
     * keeps its cached_photo rows and upload_config. The three deletes are separate statements,
     * not one transaction.
     */
    fun clearAlbumUploadCache(albumId: Int) {
        val db = helper.writableDatabase
        db.delete("upload_checkpoint", "album_id=?", arrayOf(albumId.toString()))
        db.delete("upload_task", "album_id=?", arrayOf(albumId.toString()))
        db.delete("multipart_state", "album_id=?", arrayOf(albumId.toString()))
    }

    /**
     * In-memory form of one multipart_state row. completedParts maps a part number to the etag
     * recorded for it, and partUrls holds the per-part URLs in list order.
     */
    data class MultipartState(
        val albumId: Int,
        val fileKey: String,
        val objectKey: String,
        val filename: String,
        val publicUrl: String,
        val contentType: String,
        val uploadId: String,
        val partSize: Long,
        val partCount: Int,
        val partUrls: List<String>,
        val completedParts: Map<Int, String>,
        val sourceFilename: String,
        val sourceSize: Long,
        val completed: Boolean,
        val updatedAt: Long,
    )

    fun saveMultipartState(state: MultipartState) {
        /**
         * partUrls are stored as a JSON array of strings, e.g. ["u1","u2"].
         */
        val partUrlsJson = JSONArray(state.partUrls).toString()
        /**
         * completedParts is written as an array of [part, etag] pairs sorted by part number, e.g.
         * {2="b", 1="a"} becomes [[1,"a"],[2,"b"]].
         */
        val completedPartsJson = JSONArray().apply {
            state.completedParts.toSortedMap().forEach { (part, etag) ->
                put(JSONArray().put(part).put(etag))
            }
        }.toString()
        /**
         * update_time is always the time of saving; state.updatedAt is not stored.
         */
        val now = System.currentTimeMillis()
        /**
         * REPLACE on the (album_id, file_key) primary key overwrites the whole row. create_time is
         * not supplied, so it takes the column default 0.
         */
        helper.writableDatabase.insertWithOnConflict("multipart_state", null, ContentValues().apply {
            put("album_id", state.albumId)
            put("file_key", state.fileKey)
            put("object_key", state.objectKey)
            put("filename", state.filename)
            put("public_url", state.publicUrl)
            put("content_type", state.contentType)
            put("upload_id", state.uploadId)
            put("part_size", state.partSize)
            put("part_count", state.partCount)
            put("part_urls_json", partUrlsJson)
            put("completed_parts_json", completedPartsJson)
            put("source_filename", state.sourceFilename)
            put("source_size", state.sourceSize)
            put("completed", if (state.completed) 1 else 0)
            put("update_time", now)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when the file has no row; the return inside use still closes the cursor.
     * Malformed JSON in either column yields an empty list or map instead of an exception, so the
     * caller sees a state with no part URLs or no completed parts.
     */
    fun loadMultipartState(albumId: Int, fileKey: String): MultipartState? {
        return helper.readableDatabase.rawQuery(
            "SELECT album_id,file_key,object_key,filename,public_url,content_type,upload_id,part_size,part_count,part_urls_json,completed_parts_json,source_filename,source_size,completed,update_time FROM multipart_state WHERE album_id=? AND file_key=?",
            arrayOf(albumId.toString(), fileKey)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val partUrls = runCatching {
                // A NULL or blank column parses as an empty array.
                val array = JSONArray(cursor.getString(9).orEmpty().ifBlank { "[]" })
                List(array.length()) { array.getString(it) }
            }.getOrDefault(emptyList())
            // Entries are [partNumber, etag] pairs; malformed ones are skipped.
            val completedParts = runCatching {
                val array = JSONArray(cursor.getString(10).orEmpty().ifBlank { "[]" })
                List(array.length()) { index ->
                    val item = array.optJSONArray(index) ?: return@List null
                    val part = item.optInt(0, 0)
                    val etag = item.optString(1, "")
                    // Part numbers below 1 and blank etags are dropped. optInt also returns 0 for
                    // a non-numeric first element, so ["x","e"] is skipped. If a part number
                    // repeats, toMap keeps the last etag.
                    if (part > 0 && etag.isNotBlank()) part to etag else null
                }.filterNotNull().toMap()
            }.getOrDefault(emptyMap())
            MultipartState(
                albumId = cursor.getInt(0),
                fileKey = cursor.getString(1).orEmpty(),
                objectKey = cursor.getString(2).orEmpty(),
                filename = cursor.getString(3).orEmpty(),
                publicUrl = cursor.getString(4).orEmpty(),
                contentType = cursor.getString(5) ?: "image/jpeg",
                uploadId = cursor.getString(6).orEmpty(),
                partSize = cursor.getLong(7),
                partCount = cursor.getInt(8),
                partUrls = partUrls,
                completedParts = completedParts,
                sourceFilename = cursor.getString(11).orEmpty(),
                sourceSize = cursor.getLong(12),
                completed = cursor.getInt(13) == 1,
                updatedAt = cursor.getLong(14)
            )
        }
    }

    /**
     * Reads, changes and writes back the whole row. Does nothing when no state exists for the
     * file; otherwise it adds or replaces the etag for partNumber and saves, rewriting both JSON
     * columns.
     */
    fun markMultipartPartCompleted(albumId: Int, fileKey: String, partNumber: Int, etag: String) {
        val state = loadMultipartState(albumId, fileKey) ?: return
        saveMultipartState(state.copy(completedParts = state.completedParts.toMutableMap().apply { put(partNumber, etag) }))
    }

    /**
     * Sets completed to 1 and keeps the parts and URLs; with no stored row this does nothing.
     */
    fun markMultipartCompleted(albumId: Int, fileKey: String) {
        val state = loadMultipartState(albumId, fileKey) ?: return
        saveMultipartState(state.copy(completed = true, updatedAt = System.currentTimeMillis()))
    }

    fun clearMultipartState(albumId: Int, fileKey: String) {
        helper.writableDatabase.delete("multipart_state", "album_id=? AND file_key=?", arrayOf(albumId.toString(), fileKey))
    }

    /**
     * autoUpload is tri-state, where null means no choice is stored, matching auto_upload -1.
     */
    data class AlbumUploadConfig(val compressLevel: String, val longestSide: Int, val autoUpload: Boolean?)

    /**
     * Encodes autoUpload as 1, 0 or -1. REPLACE rewrites the whole row, so quality_type and
     * quality_value, which this method does not set, return to their default 0.
     */
    fun saveUploadConfig(albumId: Int, compressLevel: String, longestSide: Int, autoUpload: Boolean?) {
        helper.writableDatabase.insertWithOnConflict("upload_config", null, ContentValues().apply {
            put("album_id", albumId)
            put("compress_level", compressLevel)
            put("longest_side", longestSide)
            put("auto_upload", when (autoUpload) { true -> 1; false -> 0; null -> -1 })
            put("update_time", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when the album has no row. Any stored auto_upload other than 1 or 0, including
     * the -1 default, decodes to null.
     */
    fun loadUploadConfig(albumId: Int): AlbumUploadConfig? = helper.readableDatabase.rawQuery(
        "SELECT compress_level,longest_side,auto_upload FROM upload_config WHERE album_id=?",
        arrayOf(albumId.toString())
    ).use { cursor ->
        if (cursor.moveToFirst()) {
            AlbumUploadConfig(
                compressLevel = cursor.getString(0) ?: "original",
                longestSide = cursor.getInt(1),
                autoUpload = when (cursor.getInt(2)) { 1 -> true; 0 -> false; else -> null }
            )
        } else null
    }

    /**
     * Changes only the compress level: it reloads the current config and saves it back with the
     * same longest side and auto-upload choice. With no stored config these become 0 and null.
     */
    fun saveCompressLevel(albumId: Int, level: String) {
        val current = loadUploadConfig(albumId)
        saveUploadConfig(albumId, level, current?.longestSide ?: 0, current?.autoUpload)
    }

    /**
     * Null when the album has no config row.
     */
    fun loadCompressLevel(albumId: Int): String? = loadUploadConfig(albumId)?.compressLevel

    /**
     * Key shared by upload_task and upload_checkpoint, e.g. album 7 and file key "IMG_1" give
     * "7:IMG_1".
     */
    private fun missionId(albumId: Int, fileKey: String): String = "$albumId:$fileKey"
}

/**
 * onCreate and the version-3 upgrade share this DDL. IF NOT EXISTS lets it run on either path
 * without error.
 *
 * 创建分片上传进度表 multipart_state。
 *
 * 记录每张图的分片清单（part_urls_json）与已完成分片（completed_parts_json），
 * completed=1 表示该文件的分片上传已完成。
 */
internal fun createMultipartStateTable(db: SQLiteDatabase) {
    // The composite primary key is what saveMultipartState's REPLACE conflicts on, which gives one
    // progress row per album and file key. Every column is NOT NULL with a default, so any column
    // an insert leaves out is filled in.
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS multipart_state (
          album_id INTEGER NOT NULL,
          file_key TEXT NOT NULL,
          object_key TEXT NOT NULL DEFAULT '',
          filename TEXT NOT NULL DEFAULT '',
          public_url TEXT NOT NULL DEFAULT '',
          content_type TEXT NOT NULL DEFAULT 'image/jpeg',
          upload_id TEXT NOT NULL DEFAULT '',
          part_size INTEGER NOT NULL DEFAULT 0,
          part_count INTEGER NOT NULL DEFAULT 0,
          part_urls_json TEXT NOT NULL DEFAULT '[]',
          completed_parts_json TEXT NOT NULL DEFAULT '[]',
          source_filename TEXT NOT NULL DEFAULT '',
          source_size INTEGER NOT NULL DEFAULT 0,
          completed INTEGER NOT NULL DEFAULT 0,
          create_time INTEGER NOT NULL DEFAULT 0,
          update_time INTEGER NOT NULL DEFAULT 0,
          PRIMARY KEY(album_id, file_key)
        )
        """.trimIndent()
    )
}
