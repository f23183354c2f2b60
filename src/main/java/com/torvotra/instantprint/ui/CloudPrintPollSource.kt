/*
 * Batches every registered task id into one listPrintTasks request and shares the result for up to
 * 2.5 seconds while the id set is unchanged. register and unregister swap the set under a monitor
 * lock. snapshot runs under a coroutine Mutex, so concurrent callers queue and the later ones
 * usually reuse the cache.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.CloudPrintTaskData
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 云打印轮询数据源：所有活跃任务的 upload_id 合并为一次 listPrintTasks 查询，
 * 结果在 TTL 内共享给所有 poller。
 */
object CloudPrintPollSource {
    private val mutex = Mutex()

    @Volatile private var activeIds: Set<Long> = emptySet()
    /**
     * Each call builds a new immutable set rather than editing the old one, so snapshot sees a
     * whole set through the volatile field; adding a duplicate id changes nothing.
     */
    fun register(taskId: Long) { synchronized(this) { activeIds = activeIds + taskId } }
    fun unregister(taskId: Long) { synchronized(this) { activeIds = activeIds - taskId } }

    /**
     * 拿到最近一次快照。id 集合没变、快照非空且在 TTL 内时，
     * 直接返回上次快照，不打 HTTP。
     */
    @Volatile private var cached: List<CloudPrintTaskData> = emptyList()
    @Volatile private var cachedIds: Set<Long> = emptySet()
    @Volatile private var cachedAt: Long = 0L

    private val TTL_MS = 2500L

    suspend fun snapshot(fallbackId: Long, token: String): List<CloudPrintTaskData> {
        mutex.withLock {
            // With nothing registered, only fallbackId is queried, e.g. 7 sends ids "7".
            val ids = if (activeIds.isEmpty()) setOf(fallbackId) else activeIds
            val now = System.currentTimeMillis()
            // 命中快照：id 集合没变且 TTL 内
            if (ids == cachedIds && cached.isNotEmpty() && now - cachedAt <= TTL_MS) {
                return cached
            }
            // 真正上行一次
            val resp = PhotoLiveApi.api.listPrintTasks(
                auth = "Bearer $token",
                perPage = 100,
                ids = ids.joinToString(","),
                slim = true
            )
            // Throwing here leaves the previous cache untouched, so the next call sends the
            // request again.
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code()}")
            val tasks = resp.body()?.data ?: emptyList()
            cached = tasks
            cachedIds = ids
            cachedAt = System.currentTimeMillis()
            return tasks
        }
    }
}
