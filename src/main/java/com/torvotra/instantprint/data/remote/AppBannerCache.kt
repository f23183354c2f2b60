/*
 * Keeps the home banner list in memory, backed by a JSON file in the app's files directory. load
 * fills memory from disk when it is empty and returns the cached list while it is younger than the
 * TTL, unless force is set. Otherwise it fetches: on failure the old list or an empty one is
 * returned; on success memory is replaced and the list is written to disk on the IO dispatcher.
 */
package com.torvotra.instantprint.data.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 进程内 + 磁盘的首页 banner 缓存。
 *
 * - peek(): 同步读内存，未命中返回 null
 * - load(): 内存 → 磁盘 → 网络刷新（TTL 30 分钟）
 *
 * 失败时返回缓存的旧值（离线可用）。
 */
object AppBannerCache {

    private const val FILE_NAME = "app_banners_cache.json"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so a list fetched at 10:00 is served until 10:30.
     */
    private const val TTL_MS = 30L * 60 * 1000

    @Volatile private var memo: List<AppBannerItem>? = null
    @Volatile private var memoAt: Long = 0L

    private val gson = Gson()
    private val listType: Type = object : TypeToken<List<AppBannerItem>>() {}.type
    private val lock = Any()

    fun peek(): List<AppBannerItem>? = memo

    suspend fun load(context: Context, force: Boolean = false): List<AppBannerItem> {
        if (memo == null) restoreFromDisk(context)
        val cur = memo
        // After a disk restore, memoAt is the file's modification time, so a file written 40
        // minutes ago counts as stale and triggers a fetch.
        val fresh = !force && cur != null && (System.currentTimeMillis() - memoAt) < TTL_MS
        if (fresh) return cur!!

        val fetched = AppBannerApi.fetchBannersOrNull() ?: return cur ?: emptyList()
        memo = fetched
        memoAt = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            // Disk write failures are swallowed; the fetched list is still returned from memory.
            runCatching {
                val json = gson.toJson(fetched, listType)
                writeDiskAtomically(context, json)
            }
        }
        return fetched
    }

    private suspend fun restoreFromDisk(context: Context) {
        val f = cacheFile(context)
        val (loaded, ts) = withContext(Dispatchers.IO) {
            runCatching {
                val items = if (f.exists()) gson.fromJson<List<AppBannerItem>>(f.readText(), listType) else null
                if (items == null) null else Pair(items, f.lastModified())
            }.getOrNull() ?: return@withContext null
        } ?: return
        // An empty list from disk is not stored, so memo stays null and the next load reads the
        // file again; the second check under the lock keeps a value set meanwhile.
        if (loaded.isNotEmpty() && memo == null) {
            synchronized(lock) {
                if (memo == null) {
                    memo = loaded
                    memoAt = ts
                }
            }
        }
    }

    private fun writeDiskAtomically(context: Context, json: String) {
        val target = cacheFile(context)
        val tmp = File(context.filesDir, "$FILE_NAME.tmp")
        tmp.writeText(json)
        // If the rename fails, the temp content is copied over the target and the temp file is
        // removed.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    private fun cacheFile(context: Context) = File(context.filesDir, FILE_NAME)
}
