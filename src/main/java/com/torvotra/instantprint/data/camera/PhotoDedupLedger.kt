/*
 * Keeps a persistent, size-bounded record of downloaded-photo fingerprints in SharedPreferences,
 * so repeats are recognised across restarts. Every public call holds the same lock and loads the
 * stored JSON lazily on first use. Entries live in an insertion-ordered map with the oldest at the
 * head, which lets trimming evict from the front. Writes from note are throttled by a flush
 * interval, while the clear methods and flushNow write at once.
 */
package com.torvotra.instantprint.data.camera

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

/**
 * 持久化的「已下载照片指纹账本」——【相机照片模块专用】。
 *
 * 把已下载过的照片指纹存入 SharedPreferences，App 冷启动或重连相机后仍可据此判重。
 *
 * ### 防重指纹
 * ```
 * dedupKey = [poolKey 相机标识] \u0001 [机身名] # [文件大小] @ [拍摄时间]
 * ```
 * 「拍摄时间」为可选项，调用方未提供时按 0 计。
 */
class PhotoDedupLedger(context: Context) {

    companion object {
        private const val PREFS_NAME = "camera_photo_dedup_ledger"
        private const val KEY_ENTRIES = "entries_v4"

        // 账本最多保留的条目数，超出时淘汰最早的条目
        const val MAX_ENTRIES = 3000
        const val TTL_MS = 24L * 60 * 60 * 1000   // 条目有效期：24 小时
        private const val FLUSH_INTERVAL_MS = 2_000L      // 两次写入 SharedPreferences 的最小间隔
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * A runtime type token used both to parse and to serialise the map of DedupEntry values.
     */
    private val mapType = object : TypeToken<MutableMap<String, DedupEntry>>() {}.type

    private val lock = Any()
    /**
     * note removes a key before reinserting it, so insertion order tracks seenAtMs and the head
     * holds the oldest entries.
     */
    private val entries = LinkedHashMap<String, DedupEntry>()
    private var lastFlushMs: Long = 0L
    private var loaded = false

    data class DedupEntry(
        val seenAtMs: Long,
        /** 下载到本地的文件路径；非空时判重会校验该文件仍存在且大小一致。 */
        val localPath: String? = null
    )

    /**
     * The whole check runs under the lock, because an expired or invalid hit is removed from the
     * map.
     */
    fun isDuplicate(poolKey: String, name: String, size: Long, takenAt: Long = 0L): Boolean { synchronized(lock) {
        if (size <= 0) return false          // 尺寸未知的照片不判重
        ensureLoaded()
        val key = dedupKey(poolKey, name, size, takenAt)
        // A hit counts only while it is within the TTL and, if a local path was recorded, while
        // that file still matches. A failed check removes the entry, so the photo is treated as
        // new.
        val hit = entries[key] ?: return false
        // 超过 TTL 即视为过期
        if (System.currentTimeMillis() - hit.seenAtMs > TTL_MS) { entries.remove(key); return false }
        // 本地文件已不存在或大小不符 → 记录失效
        val localPath = hit.localPath
        if (!localPath.isNullOrBlank()) {
            val f = File(localPath)
            if (!f.exists() || f.length() != size) { entries.remove(key); return false }
        }
        return true
    } }

    fun note(poolKey: String, name: String, size: Long, localPath: String? = null, takenAt: Long = 0L) {
        // Unknown sizes are ignored, matching isDuplicate, so such photos are never recorded.
        if (size <= 0) return
        synchronized(lock) {
            ensureLoaded()
            val now = System.currentTimeMillis()
            val key = dedupKey(poolKey, name, size, takenAt)
            // 先删再插，使该条目移到插入顺序的末尾
            entries.remove(key)
            entries[key] = DedupEntry(seenAtMs = now, localPath = localPath)
            // Trimming runs after every insert, keeping the map within MAX_ENTRIES. With the 2 s
            // interval, a note 1.5 s after the last flush stays in memory until a later write.
            trim(now)
            maybeFlush(now)
        }
    }

    /** 清除指定 pool 的所有记录，返回清除的条数。 */
    fun clearPool(poolKey: String): Int = synchronized(lock) {
        ensureLoaded()
        val pre = "$poolKey\u0001"
        val stale = entries.keys.filter { it.startsWith(pre) }
        if (stale.isNotEmpty()) {
            stale.forEach { entries.remove(it) }
            flush()
            stale.size
        } else 0
    }

    /** 清空全部记录。 */
    fun clearAll() {
        synchronized(lock) {
            ensureLoaded()
            if (entries.isNotEmpty()) { entries.clear(); flush() }
        }
    }

    /** 立即写入持久化存储。 */
    fun flushNow() { synchronized(lock) { ensureLoaded(); flush() } }

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        // 首次使用时从 SharedPreferences 读入；读取或解析失败按空账本处理
        val rawJson = try { prefs.getString(KEY_ENTRIES, null) } catch (_: Throwable) { null }
        if (rawJson.isNullOrBlank()) return
        // The unchecked cast inside a catch-all means corrupt or incompatible JSON leaves the
        // ledger empty instead of throwing.
        val parsed = try { gson.fromJson<Any>(rawJson, mapType) as? MutableMap<String, DedupEntry> } catch (_: Throwable) { null }
        if (parsed != null) entries.putAll(parsed)
        // Loaded entries are trimmed at once, so records from an earlier run that are older than
        // the TTL go before first use.
        trim(System.currentTimeMillis())
    }

    /** 从最早的条目起淘汰过期项，再按 [MAX_ENTRIES] 淘汰最早的条目。 */
    private fun trim(now: Long) {
        if (entries.isEmpty()) return
        val cutoff = now - TTL_MS
        // Expired entries are removed only from the head, stopping at the first fresh one. An
        // older entry behind a fresher one stays until isDuplicate finds it expired.
        val it = entries.entries.iterator()
        while (it.hasNext()) {
            if (it.next().value.seenAtMs < cutoff) it.remove() else break
        }
        // Example: with 3005 entries left after the TTL pass, over is 5, and the five oldest
        // entries are evicted.
        var over = entries.size - MAX_ENTRIES
        if (over <= 0) return
        val iter = entries.entries.iterator()
        while (over > 0 && iter.hasNext()) {
            iter.next()
            iter.remove()
            over--
        }
    }

    private fun maybeFlush(now: Long) {
        // Example: if the last flush was 1500 ms ago, this returns without writing, and the change
        // waits for a later flush.
        if (now - lastFlushMs < FLUSH_INTERVAL_MS) return
        flush()
    }

    private fun flush() {
        // The timestamp is set before serialising, so even a failed encode or write postpones the
        // next throttled flush.
        lastFlushMs = System.currentTimeMillis()
        val recoveryHint = try {
            gson.toJson(entries, mapType)
        } catch (_: Throwable) { return }
        try {
            // apply() writes asynchronously, and any exception is swallowed, so a failed write
            // leaves only the in-memory state.
            prefs.edit().putString(KEY_ENTRIES, recoveryHint).apply()
        } catch (_: Throwable) { return }
    }

    private fun dedupKey(poolKey: String, name: String, size: Long, takenAt: Long): String {
        return "$poolKey\u0001$name#$size@$takenAt"
    }
}
