/*
 * Keeps a per-camera download checkpoint ledger in SharedPreferences, keyed by camera key plus
 * object unique id, so interrupted transfers can resume and finished ones can be skipped. Every
 * public method locks the instance and goes through load(), which parses the stored JSON once into
 * an in-memory map. The method then edits that map and calls persist(), which marks it dirty and
 * calls flushNow() either at once or after 2000 ms since the last write. Progress updates and path
 * relocations are throttled, while completions, removals, disk purges and camera clears write
 * immediately. One shared instance is obtained through get().
 */
package com.torvotra.instantprint.data.camera

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 相机下载断点记录存储。 */
class CameraCheckpointStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic map type at runtime, so Gson builds CameraCheckpointRecord
     * values instead of plain maps.
     */
    private val mapType = object : TypeToken<MutableMap<String, CameraCheckpointRecord>>() {}.type

    /** 内存缓存：load 一次后复用 */
    private var cache: MutableMap<String, CameraCheckpointRecord>? = null

    /** 有未落盘的变更（节流脏标记） */
    private var dirty = false

    /** 上次落盘时间戳（用于节流写入，避免每帧打点都 apply） */
    private var lastFlushMs = 0L

    /**
     * Camera "A" and id "42" give "A#42", so the same unique id seen on two cameras stays as two
     * separate entries.
     */
    private fun compositeKey(cameraKey: String, uniqueId: String): String = "$cameraKey#$uniqueId"

    fun find(cameraKey: String, uniqueId: String): CameraCheckpointRecord? = synchronized(this) {
        load()[compositeKey(cameraKey, uniqueId)]
    }

    fun isCompleted(cameraKey: String, uniqueId: String): Boolean =
        find(cameraKey, uniqueId)?.completed == true

    /** 记录进行中进度（节流落盘：内存更新，每 FLUSH_INTERVAL_MS 才写一次磁盘） */
    fun saveProgress(cameraKey: String, key: CameraObjectKey, receivedBytes: Long, totalBytes: Long) = synchronized(this) {
        val map = load()
        val id = compositeKey(cameraKey, key.uniqueId)
        // prev lets a progress update keep the earlier total and localPath; with a previous
        // totalBytes of 5000 and a new totalBytes of 0, the record keeps 5000.
        val prev = map[id]
        map[id] = CameraCheckpointRecord(
            uniqueId = key.uniqueId,
            cameraKey = cameraKey,
            filename = key.filename,
            totalBytes = if (totalBytes > 0) totalBytes else prev?.totalBytes ?: 0L,
            receivedBytes = receivedBytes,
            localPath = prev?.localPath,
            completed = false,
            lastSeenMs = System.currentTimeMillis()
        )
        // Not immediate, so the change may stay only in memory until a later persist or flushNow
        // writes it.
        persist(map)
    }

    /** 标记已完成（立即落盘） */
    fun markCompleted(cameraKey: String, key: CameraObjectKey, localPath: String, totalBytes: Long = 0L) = synchronized(this) {
        val map = load()
        val id = compositeKey(cameraKey, key.uniqueId)
        // A positive caller total wins; otherwise key.size is used, and that one size fills both
        // totalBytes and receivedBytes.
        val size = if (totalBytes > 0) totalBytes else key.size
        map[id] = CameraCheckpointRecord(
            uniqueId = key.uniqueId,
            cameraKey = cameraKey,
            filename = key.filename,
            totalBytes = size,
            receivedBytes = size,
            localPath = localPath,
            completed = true,
            lastSeenMs = System.currentTimeMillis()
        )
        persist(map, immediate = true)  // 完成检查点关键，立即落盘防丢
    }

    /**
     * 「账本↔磁盘」一致性校验：逐条核对本相机声称已完成的记录（completed=true），命中任一即作废该条，
     * 下次枚举会重新下载：
     * - 记录无路径；
     * - 磁盘文件不存在；
     * - 大小不符（账本 totalBytes > 0 且磁盘大小 != 账本记录的 totalBytes）。
     * 不校验 hash。
     * @param cameraKey 该相机账本 key
     * @param log 每作废一条打一行摘要
     * @return 作废的行数
     */
    fun reconcileWithDisk(cameraKey: String, log: ((String) -> Unit)? = null): Int = synchronized(this) {
        val map = load()
        var purged = 0
        val it = map.entries.iterator()
        while (it.hasNext()) {
            val rec = it.next().value
            // Only completed rows of the given camera are checked; in-progress rows and other
            // cameras' rows are left untouched.
            if (rec.cameraKey != cameraKey || !rec.completed) continue
            val path = rec.localPath
            val reason = when {
                path.isNullOrEmpty() -> "记录无路径"
                else -> {
                    val f = java.io.File(path)
                    when {
                        !f.exists() -> "文件不存在"
                        // A ledger total of 0 or less skips the size comparison, so only the
                        // file's existence is checked.
                        rec.totalBytes > 0 && f.length() != rec.totalBytes ->
                            "大小不符（磁盘 ${f.length()} ≠ 账本 ${rec.totalBytes}）"
                        else -> null
                    }
                }
            }
            if (reason != null) {
                // Removing through the iterator is what allows deleting entries while walking the
                // map without a ConcurrentModificationException.
                it.remove()
                purged++   // 下次枚举无记录 → 自动重新下载
                log?.invoke("账本↔磁盘不符，作废「${rec.filename}」：$reason ⇒ 下次枚举会重新下载")
            }
        }
        if (purged > 0) persist(map, immediate = true)
        purged
    }

    /** 清除单条 */
    fun remove(cameraKey: String, uniqueId: String) = synchronized(this) {
        val map = load()
        if (map.remove(compositeKey(cameraKey, uniqueId)) != null) persist(map, immediate = true)
    }

    /**
     * 把 localPath 指向 [fromPath] 的断点改指向 [toPath]。
     * 返回是否改到了内容。
     */
    fun relocateLocalPath(fromPath: String, toPath: String): Boolean = synchronized(this) {
        // Blank or identical paths return false before the ledger is even loaded.
        if (fromPath.isBlank() || toPath.isBlank() || fromPath == toPath) return@synchronized false
        val map = load()
        var any = false
        // Iterating a copied list lets entries be replaced in the live map during the loop.
        for ((id, rec) in map.entries.toList()) {
            if (rec.localPath == fromPath) {
                map[id] = rec.copy(localPath = toPath, lastSeenMs = System.currentTimeMillis())
                any = true
            }
        }
        if (any) persist(map)
        any
    }

    /** 按相机清除全部（重置），立即落盘 */
    fun clearByCamera(cameraKey: String) = synchronized(this) {
        val map = load()
        val before = map.size
        map.entries.removeAll { it.value.cameraKey == cameraKey }
        if (map.size != before) persist(map, immediate = true)
    }

    /** 全部清空 */
    fun clearAll() = synchronized(this) {
        // Dropping the cache makes the next load() read prefs again, and after this remove that
        // read yields an empty map.
        cache = null
        dirty = false
        prefs.edit().remove(KEY_RECORDS).apply()
    }

    /** 立即落盘一次。已落盘 or 缓存空则 no-op。超出上限时按 lastSeenMs 淘汰最旧记录 */
    fun flushNow(): Unit = synchronized(this) {
        // A null cache means nothing was ever loaded, so there is nothing to write.
        val map = cache ?: return
        if (!dirty) return
        // With 2003 records, sorting newest first and dropping the first 2000 leaves the 3 oldest,
        // and those 3 are removed.
        if (map.size > MAX_RECORDS) {
            map.entries.sortedByDescending { it.value.lastSeenMs }.drop(MAX_RECORDS)
                .forEach { map.remove(it.key) }
        }
        // Any exception from serializing or writing is swallowed by runCatching, and dirty is
        // cleared either way.
        runCatching { map.let { prefs.edit().putString(KEY_RECORDS, gson.toJson(it)).apply() } }
        dirty = false
        lastFlushMs = System.currentTimeMillis()
    }

    fun stats(): String = synchronized(this) {
        val map = load()
        "断点记录=${map.size}（已完成=${map.values.count { it.completed }}，可续传=${map.values.count { it.canResume }}，上限=$MAX_RECORDS）"
    }

    /** 首次访问时从 prefs 解析一次，之后读写内存缓存 */
    private fun load(): MutableMap<String, CameraCheckpointRecord> {
        cache?.let { return it }
        val raw = prefs.getString(KEY_RECORDS, null)
        // A missing or blank value, JSON that decodes to null, and unparsable JSON all start an
        // empty map.
        val loaded: MutableMap<String, CameraCheckpointRecord> = if (raw.isNullOrBlank()) {
            mutableMapOf()
        } else try {
            gson.fromJson<MutableMap<String, CameraCheckpointRecord>>(raw, mapType) ?: mutableMapOf()
        } catch (e: Exception) {
            mutableMapOf()
        }
        cache = loaded
        return loaded
    }

    /** 标记脏并（到时或 immediate）写盘 */
    private fun persist(map: MutableMap<String, CameraCheckpointRecord>, immediate: Boolean = false) {
        cache = map
        dirty = true
        val now = System.currentTimeMillis()
        // With lastFlushMs at 10000 and now at 11500, the gap is 1500, which is below 2000, so
        // nothing is written unless immediate is set.
        if (immediate || now - lastFlushMs >= FLUSH_INTERVAL_MS) flushNow()
    }

    companion object {
        private const val PREFS_NAME = "camera_transfer_checkpoint"
        private const val KEY_RECORDS = "records"
        const val MAX_RECORDS = 2000                 // 断点记录上限（按 lastSeenMs 淘汰最旧）
        private const val FLUSH_INTERVAL_MS = 2000L  // 进度节流落盘间隔

        @Volatile
        private var instance: CameraCheckpointStore? = null

        fun get(context: Context): CameraCheckpointStore {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: CameraCheckpointStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
