/*
 * Collects camera events from the bus and keeps a StateFlow list of object entries keyed by
 * handle. It also keeps a thumbnail cache keyed by the same handle and bounded by byte size. Added
 * events, with the V5 form converted to the plain form, pass a format whitelist and then replace
 * or append an entry. Removals and list clears update both the list and the cache. Thumbnails are
 * put only by callers. stop cancels the collection but keeps the list and the cache.
 */
package com.torvotra.instantprint.data.camera.core.event

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 对象列表管理器。
 *
 * 职责：
 * - 收集 ObjectAdded / ObjectRemoved / ObjectListCleared 事件
 * - 以 StateFlow 维护对象列表，并管理缩略图缓存
 */
class ObjectListActor(
    private val bus: CameraEventBus,
    private val scope: CoroutineScope,
    /**
     * 格式过滤白名单（ObjectFormatCode）。
     * 为 null 时不过滤。
     */
    private val allowedFormats: Set<Int>? = null,
    /** LRU 缩略图缓存容量（字节），默认 32MB */
    private val cacheSizeBytes: Int = 32 * 1024 * 1024,
    private val log: (String) -> Unit = {},
) {

    private var job: Job? = null

    private val _objects = MutableStateFlow<List<CameraObjectEntry>>(emptyList())
    val objects: StateFlow<List<CameraObjectEntry>> = _objects.asStateFlow()

    /** 缩略图 LRU 缓存（Handle → 图片字节数据） */
    private val thumbnailCache = ByteSizeLruCache<Int>(cacheSizeBytes)

    fun start() {
        // Skips a second launch while a collector is active, so each event is handled once.
        if (job?.isActive == true) return
        job = scope.launch {
            bus.events.collect { event ->
                when (event) {
                    is CameraEvent.ObjectAdded -> handleAdded(event)
                    is CameraEvent.ObjectAddedV5 -> handleAdded(
                        CameraEvent.ObjectAdded(
                            handle = event.handle,
                            storageId = event.storageId,
                            format = event.format,
                            uniqueId = event.cameraSerialNumber,
                            gen = event.gen,
                            ms = event.ms,
                        ),
                    )
                    is CameraEvent.ObjectRemoved -> handleRemoved(event.handle)
                    is CameraEvent.ObjectListCleared -> clearAll()
                    else -> { /* 忽略 */ }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun handleAdded(event: CameraEvent.ObjectAdded) {
        // 格式过滤
        val format = event.format
        // A null set accepts every format, while an empty set rejects every format.
        if (allowedFormats != null && !allowedFormats.contains(format)) {
            log("格式过滤丢弃 handle=0x${event.handle.toString(16)} format=0x${format.toString(16)}")
            // A rejected add is reported as its own event on the same bus and never reaches the
            // list.
            bus.emit(
                CameraEvent.AddedObjectWasDiscardedByFormatFilter(
                    handle = event.handle,
                    format = format,
                    formatDisplayName = "0x${format.toString(16)}",
                    gen = event.gen,
                    ms = event.ms,
                ),
            )
            return
        }

        val entry = CameraObjectEntry(
            handle = event.handle,
            storageId = event.storageId,
            format = event.format,
            uniqueId = event.uniqueId,
        )
        val current = _objects.value
        // Handles stay unique in the list. With [A(1), B(2)], a new add for handle 1 gives [A'(1),
        // B(2)] and keeps the position.
        val idx = current.indexOfFirst { it.handle == event.handle }
        if (idx >= 0) {
            // A copy is assigned instead of changing the current list in place, so StateFlow
            // collectors see a new value.
            val updated = current.toMutableList().apply { this[idx] = entry }
            _objects.value = updated
        } else {
            _objects.value = current + entry
        }
    }

    private fun handleRemoved(handle: Int) {
        // Removing an unknown handle leaves the list contents unchanged but still calls remove on
        // the cache.
        _objects.value = _objects.value.filter { it.handle != handle }
        thumbnailCache.remove(handle)
    }

    private fun clearAll() {
        _objects.value = emptyList()
        // The cache is cleared together with the list, so no thumbnail outlives its entry on a
        // clear.
        thumbnailCache.evictAll()
        log("对象列表与缓存已清空")
    }

    /** 将缩略图字节数据存入 LRU 缓存 */
    fun putThumbnail(handle: Int, data: ByteArray) {
        thumbnailCache.put(handle, data)
    }

    /** 从 LRU 缓存获取缩略图字节数据，未命中返回 null */
    fun getThumbnail(handle: Int): ByteArray? {
        return thumbnailCache.get(handle)
    }

    /** 移除指定 handle 的缩略图缓存条目 */
    fun removeThumbnail(handle: Int) {
        thumbnailCache.remove(handle)
    }

    /** 当前缓存大小 */
    fun cacheSize(): Int = thumbnailCache.size()
}
