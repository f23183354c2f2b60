/*
 * Keeps previews in memory keyed by list index, with a second list recording the order in which
 * indices were first added. When the map grows past maxCacheSize, the earliest-added indices are
 * evicted. Every public method takes the same lock, so the map and the order list change together.
 * File names act as a second key: put drops another index holding the same name, and
 * rebuildIndices re-keys entries by matching names against a new file list. The whole map can be
 * written to a JSON array file and read back.
 */
package com.torvotra.instantprint.data.cache

import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.util.AppLogger
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 预览图缓存管理器
 * 超出容量时按加载顺序淘汰最早加载的缓存
 */
class PreviewCacheManager(private val maxCacheSize: Int = 60) {
    
    /**
     * Holds at most maxCacheSize entries after each put; eviction is driven by loadOrderList, not
     * by this map's own iteration order.
     */
    private val cache = LinkedHashMap<Int, CachedPreview>()
    /**
     * Oldest first, so eviction always pops from the front.
     */
    private val loadOrderList = mutableListOf<Int>()  // 加载顺序列表，用于淘汰最早加载的缓存
    private val lock = Any()
    
    /**
     * 获取缓存的预览图
     */
    fun get(index: Int): PrintPreview? {
        synchronized(lock) {
            return cache[index]?.preview
        }
    }
    
    /**
     * 通过文件名获取缓存的预览图
     */
    fun getByName(fileName: String): PrintPreview? {
        // Blank names return null without scanning; otherwise this is a linear scan that returns
        // the first entry whose name matches.
        if (fileName.isBlank()) return null
        synchronized(lock) {
            return cache.values.find { it.preview.fileName == fileName }?.preview
        }
    }
    
    /**
     * 缓存预览图
     */
    fun put(index: Int, preview: PrintPreview) {
        synchronized(lock) {
            // 检查是否已存在相同文件名的缓存（文件名一致性校验）
            val existingIndex = cache.entries.find { (i, cached) ->
                i != index && cached.preview.fileName == preview.fileName
            }?.key
            // Only the first other index found with this name is dropped, so the name moves to the
            // new index instead of appearing twice.
            if (existingIndex != null) {
                cache.remove(existingIndex)
                loadOrderList.remove(existingIndex)
            }
            
            // 如果已存在，更新而不是新增
            val isNew = !cache.containsKey(index)
            
            cache[index] = CachedPreview(
                index = index,
                preview = preview
            )
            
            if (isNew) {
                loadOrderList.add(index)
            }
            
            // 超出容量时移除最早加载的
            while (cache.size > maxCacheSize && loadOrderList.isNotEmpty()) {
                val oldestIndex = loadOrderList.removeAt(0)
                cache.remove(oldestIndex)
            }
        }
    }
    
    /**
     * 移除缓存
     */
    fun remove(index: Int) {
        synchronized(lock) {
            cache.remove(index)
            loadOrderList.remove(index)
        }
    }
    
    /**
     * 移除缓存并重建索引
     */
    fun removeAndShift(index: Int) {
        synchronized(lock) {
            // 移除指定索引
            cache.remove(index)
            loadOrderList.remove(index)
            
            // 重建所有后续索引
            val toShift = cache.keys.filter { it > index }.sorted()
            for (oldIndex in toShift) {
                val cached = cache.remove(oldIndex) ?: continue
                val newIndex = oldIndex - 1
                cache[newIndex] = cached.copy(
                    index = newIndex,
                    preview = cached.preview.copy(index = newIndex)
                )
                // 更新加载顺序列表
                val orderIdx = loadOrderList.indexOf(oldIndex)
                if (orderIdx >= 0) {
                    loadOrderList[orderIdx] = newIndex
                }
            }
        }
    }
    
    /**
     * 清空所有缓存
     */
    fun clear() {
        synchronized(lock) {
            cache.clear()
            loadOrderList.clear()
        }
    }
    
    /**
     * 获取所有已缓存的索引
     */
    fun getCachedIndices(): Set<Int> {
        synchronized(lock) {
            // A copy is returned, so callers iterate it without holding the lock.
            return cache.keys.toSet()
        }
    }
    
    /**
     * 获取按加载顺序排列的缓存索引
     */
    fun getLoadOrder(): List<Int> {
        synchronized(lock) {
            return loadOrderList.toList()
        }
    }
    
    /**
     * 预加载策略：获取下一批需要加载的索引
     * @param total 总文件数
     * @param maxCount 最多返回数量
     */
    fun getNextPreloadIndices(total: Int, maxCount: Int = 5): List<Int> {
        synchronized(lock) {
            val result = mutableListOf<Int>()
            // Scans upward from 0 and collects the first maxCount uncached indices. For example,
            // total 10, cached {0,1,3} and maxCount 2 give [2,4]. A total of 0 or less gives an
            // empty list.
            for (i in 0 until total) {
                if (!cache.containsKey(i)) {
                    result.add(i)
                    if (result.size >= maxCount) break
                }
            }
            return result
        }
    }
    
    /**
     * 当前缓存数量
     */
    fun size(): Int {
        synchronized(lock) {
            return cache.size
        }
    }
    
    /**
     * 检查指定索引是否已缓存
     */
    fun contains(index: Int): Boolean {
        synchronized(lock) {
            return cache.containsKey(index)
        }
    }
    
    /**
     * 通过文件名移除缓存并返回是否成功
     */
    fun removeByFilename(filename: String): Boolean {
        synchronized(lock) {
            // Only the first entry with this name is removed.
            val entry = cache.entries.find { it.value.preview.fileName == filename }
            if (entry != null) {
                cache.remove(entry.key)
                loadOrderList.remove(entry.key)
                return true
            }
            return false
        }
    }
    
    /**
     * 获取当前缓存的索引到文件名的映射
     */
    fun getFileNameMapping(): Map<Int, String> {
        synchronized(lock) {
            return cache.mapValues { it.value.preview.fileName }
        }
    }
    
    /**
     * 重建索引：清理已删除文件的缓存，返回保留下来的新索引集合
     * @param newFileList 新的文件列表
     */
    fun rebuildIndices(newFileList: List<String>): Set<Int> {
        // Each name in newFileList is looked up among the cached entries, and any match is moved
        // to that name's position. Entries whose names are absent from the list are dropped. For
        // example, cache {0:"a",1:"b"} with list ["b","c","a"] becomes {0:"b",2:"a"} and returns
        // {0,2}.
        synchronized(lock) {
            val validIndices = mutableSetOf<Int>()
            val newCache = mutableMapOf<Int, CachedPreview>()
            val newLoadOrder = mutableListOf<Int>()
            
            // 通过文件名匹配重建索引
            newFileList.forEachIndexed { newIndex, filename ->
                val existing = cache.entries.find { it.value.preview.fileName == filename }
                if (existing != null) {
                    validIndices.add(newIndex)
                    newCache[newIndex] = existing.value.copy(
                        index = newIndex,
                        preview = existing.value.preview.copy(index = newIndex)
                    )
                    // The rebuilt load order follows positions in newFileList rather than the
                    // former loading order.
                    if (loadOrderList.contains(newIndex) || loadOrderList.contains(existing.key)) {
                        newLoadOrder.add(newIndex)
                    }
                }
            }
            
            cache.clear()
            cache.putAll(newCache)
            loadOrderList.clear()
            loadOrderList.addAll(newLoadOrder)
            
            return validIndices
        }
    }
    
    /**
     * 将缓存持久化到本地文件
     */
    fun saveToFile(file: File) {
        // The JSON is built under the lock, but the disk write happens afterwards, so other
        // callers are not blocked during file I/O.
        val arr = synchronized(lock) {
            try {
                val arr = JSONArray()
                cache.forEach { (idx, cached) ->
                    val obj = JSONObject()
                    obj.put("index", idx)
                    obj.put("fileName", cached.preview.fileName)
                    obj.put("code", cached.preview.code)
                    obj.put("image", cached.preview.image)
                    obj.put("printedCount", cached.preview.printedCount)
                    obj.put("fileSize", cached.preview.fileSize)
                    obj.put("previewSize", cached.preview.previewSize)
                    obj.put("faceCount", cached.preview.faceCount)
                    obj.put("bodyCount", cached.preview.bodyCount)
                    obj.put("version", cached.preview.version)
                    obj.put("total", cached.preview.total)
                    obj.put("loadTime", cached.loadTime)
                    arr.put(obj)
                }
                arr
            } catch (e: Exception) {
                AppLogger.w("保存预览缓存失败: ${e.message}")
                // This non-local return leaves saveToFile entirely, so nothing is written when
                // serialization fails.
                return
            }
        }
        // 在锁外写入文件
        try {
            file.writeText(arr.toString())
        } catch (e: Exception) {
            AppLogger.w("写入预览缓存文件失败: ${e.message}")
        }
    }

    /**
     * 从文件恢复缓存（失败则返回 0）
     */
    fun loadFromFile(file: File): Int {
        // The whole restore runs under the lock. The map is cleared only after the text parses as
        // a JSON array, so a malformed file leaves the current cache untouched. An error partway
        // through the loop leaves only the entries restored so far and returns 0.
        synchronized(lock) {
            try {
                if (!file.exists()) return 0
                val text = file.readText()
                if (text.isBlank()) return 0
                val arr = JSONArray(text)
                cache.clear()
                loadOrderList.clear()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // A missing index throws here, which ends the restore through the catch. The
                    // other fields fall back to defaults.
                    val idx = obj.getInt("index")
                    val filename = obj.optString("fileName", "")
                    val img = obj.optString("image", "")
                    val printed = obj.optInt("printedCount", 0)
                    val fileSize = obj.optLong("fileSize", 0)
                    val previewSize = obj.optInt("previewSize", 0)
                    val faceCount = obj.optInt("faceCount", 0)
                    val bodyCount = obj.optInt("bodyCount", 0)
                    val total = obj.optInt("total", 0)
                    val version = obj.optInt("version", 0)
                    val code = obj.optString("code", "")
                    val preview = PrintPreview(
                        image = img,
                        fileName = filename,
                        printedCount = printed,
                        fileSize = fileSize,
                        previewSize = previewSize,
                        faceCount = faceCount,
                        bodyCount = bodyCount,
                        index = idx,
                        total = total,
                        version = version,
                        code = code
                    )
                    // Entries saved without a timestamp are stamped with the current time.
                    val loadTime = obj.optLong("loadTime", System.currentTimeMillis())
                    cache[idx] = CachedPreview(idx, preview, loadTime)
                    // The load order is rebuilt in file order, which is the map's iteration order
                    // at save time. maxCacheSize is not applied while restoring.
                    loadOrderList.add(idx)
                }
                // Counts distinct indices, so repeated indices in the file yield a smaller number
                // than the array length.
                val loaded = cache.size
                AppLogger.i("从文件恢复 $loaded 条预览缓存")
                return loaded
            } catch (e: Exception) {
                AppLogger.w("加载预览缓存失败: ${e.message}")
                return 0
            }
        }
    }
}
