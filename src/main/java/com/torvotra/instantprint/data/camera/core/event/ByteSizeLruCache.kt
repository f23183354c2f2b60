/*
 * Limits the cache by the summed length of its byte arrays, not by the number of entries, and
 * evicts the least recently used entries first.
 */
package com.torvotra.instantprint.data.camera.core.event

import android.util.LruCache

/** 按字节数计容量的 LRU 缓存：每个条目的大小即其字节数组长度。 */
class ByteSizeLruCache<K : Any>(maxBytes: Int) : LruCache<K, ByteArray>(maxBytes) {
    override fun sizeOf(key: K, value: ByteArray): Int = value.size
}
