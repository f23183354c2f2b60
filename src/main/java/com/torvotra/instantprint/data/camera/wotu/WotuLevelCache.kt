/*
 * Bounds cached Level byte arrays by their total size, evicting in access order.
 */
package com.torvotra.instantprint.data.camera.wotu

/**
 * Level 数据的 LRU 缓存（`accessOrder=true`）。
 *
 * 每次写入后若所有条目总字节超过 32 MiB，则淘汰最久未访问的条目。
 */
internal class WotuLevelCache :
    LinkedHashMap<String, ByteArray>(16, 0.75f, true) {

    /**
     * Resums all values on every put; returning true removes just one eldest entry per put.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean {
        var totalBytes = 0L
        for (v in values) totalBytes += v.size
        return totalBytes > 33_554_432L
    }
}
