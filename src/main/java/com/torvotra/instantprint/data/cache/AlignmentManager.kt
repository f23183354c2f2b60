/*
 * Keeps an in-memory list of filenames so that a list position and a filename can each be looked
 * up from the other, in step with the print repository. align compares the repository's version,
 * checksum and total, plus a dirty flag, against the stored state, and refetches the list only on
 * a mismatch; forceAlign always refetches. Between alignments, onFileAdded and onFileRemoved patch
 * the list locally, and markDirty asks the next align to refetch. All four fields are read and
 * written under one lock, while the repository calls run outside it on the IO dispatcher.
 */
package com.torvotra.instantprint.data.cache

import com.torvotra.instantprint.data.repository.PrintRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alignment Manager - 管理 index ↔ filename 映射
 */
class AlignmentManager(private val printRepository: PrintRepository) {
    
    /**
     * The single monitor guarding every field. It is never held across a repository call.
     */
    private val lock = Any()
    
    @Volatile
    private var fileList: List<String> = emptyList()
    
    /**
     * A value of -1 means no alignment has stored a version yet; isInitialized and needsAlign both
     * test for a negative value.
     */
    @Volatile
    private var listVersion: Int = -1
    
    @Volatile
    private var listChecksum: String = ""
    
    /**
     * Starts true. In align it only forces a refetch when the reported version is positive.
     */
    @Volatile
    private var dirty: Boolean = true
    
    /**
     * 检查是否已初始化
     */
    fun isInitialized(): Boolean {
        return synchronized(lock) {
            !dirty && listVersion >= 0
        }
    }
    
    /**
     * 根据 index 获取 filename
     */
    fun getFilename(index: Int): String? {
        return synchronized(lock) {
            // Out-of-range indexes, including negative ones, give null instead of throwing.
            fileList.getOrNull(index)
        }
    }
    
    /**
     * 根据 filename 获取 index
     */
    fun getIndex(filename: String): Int {
        return synchronized(lock) {
            // Returns -1 for an unknown name; if a name appears twice, its first position wins.
            fileList.indexOf(filename)
        }
    }
    
    /**
     * 获取总数
     */
    fun getTotal(): Int {
        return synchronized(lock) { fileList.size }
    }
    
    /**
     * 检查是否需要重新对齐
     */
    fun needsAlign(): Boolean {
        return synchronized(lock) {
            // This is also true for an empty list, so an aligned but empty listing still reports
            // that it needs alignment.
            dirty || listVersion < 0 || fileList.isEmpty()
        }
    }
    
    /**
     * 标记为需要重新对齐
     */
    fun markDirty() {
        synchronized(lock) {
            dirty = true
        }
    }
    
    /**
     * 删除操作后的映射修正
     * index_map[:k] + index_map[k+1:]
     */
    fun onFileRemoved(filename: String) {
        synchronized(lock) {
            // An unknown name is ignored. Later entries shift down by one: removing c from [a, b,
            // c, d] moves d from index 3 to 2.
            val index = fileList.indexOf(filename)
            if (index >= 0) {
                val newList = fileList.toMutableList()
                newList.removeAt(index)
                fileList = newList
            }
        }
    }
    
    /**
     * 添加操作后的映射修正
     */
    fun onFileAdded(filename: String) {
        synchronized(lock) {
            if (!fileList.contains(filename)) {
                // Re-sorts in natural string order, so entries after the new name move up one
                // index. Version and checksum are left unchanged.
                fileList = (fileList + filename).sorted()
            }
        }
    }
    
    /**
     * 执行 Alignment（对齐）操作
     * 
     * 对齐逻辑：
     * 1. 比较 metadata.version
     * 2. 若不同：拉取最新 filelist
     * 3. 更新 index↔filename 映射
     */
    suspend fun align(): AlignResult = withContext(Dispatchers.IO) {
        try {
            // 先获取 metadata
            val metadata = printRepository.getTotal().getOrNull() 
                ?: return@withContext AlignResult(success = false)
            
            // Example: stored version 5 with 10 names, and metadata reporting version 5, a blank
            // checksum and a total of 11, gives a fetch from the size check alone.
            val needsFetch: Boolean
            synchronized(lock) {
                // 检查是否需要重新拉取
                needsFetch = when {
                    // A non-positive version skips the fetch even when dirty is set or the totals
                    // differ.
                    metadata.version <= 0 -> {
                        // 版本无效，视为无变化，跳过
                        false
                    }
                    else -> {
                        // 其他情况：比较版本、校验和、数量、脏标记
                        metadata.version != listVersion ||
                        (metadata.checksum.isNotBlank() && metadata.checksum != listChecksum) ||
                        metadata.total != fileList.size ||
                        dirty
                    }
                }
            }
            
            // A null file list from the repository is also reported as success with no change,
            // leaving all state and the dirty flag as they were.
            if (!needsFetch) {
                return@withContext AlignResult(success = true, changed = false)
            }
            
            // 拉取新 filelist
            val newFileList = printRepository.getFilelist()
                ?: return@withContext AlignResult(success = true, changed = false)
            
            synchronized(lock) {
                // The previous values are read in the same locked block as the swap, so the result
                // describes exactly this transition.
                val previousVersion = listVersion
                val previousTotal = fileList.size
                
                // 更新映射
                fileList = newFileList
                listVersion = metadata.version
                listChecksum = metadata.checksum
                // A fetch only happens for a positive version, so isInitialized becomes true after
                // this.
                dirty = false
                
                return@withContext AlignResult(
                    success = true,
                    changed = true,
                    previousVersion = previousVersion,
                    currentVersion = metadata.version,
                    previousTotal = previousTotal,
                    currentTotal = newFileList.size
                )
            }
        } catch (e: Exception) {
            // Repository exceptions reach the caller as a failed result carrying the exception
            // message, never as a throw.
            AlignResult(success = false, error = e.message)
        }
    }
    
    /**
     * 强制重新对齐（忽略版本比较）
     */
    suspend fun forceAlign(): AlignResult = withContext(Dispatchers.IO) {
        try {
            val metadata = printRepository.getTotal().getOrNull() 
                ?: return@withContext AlignResult(success = false)
            
            val newFileList = printRepository.getFilelist()
                ?: return@withContext AlignResult(success = false)
            
            synchronized(lock) {
                val previousVersion = listVersion
                val previousTotal = fileList.size
                
                fileList = newFileList
                // Unlike align, any version is stored here, so a negative version leaves
                // isInitialized false even after a successful forced alignment.
                listVersion = metadata.version
                listChecksum = metadata.checksum
                dirty = false
                
                return@withContext AlignResult(
                    success = true,
                    changed = true,
                    previousVersion = previousVersion,
                    currentVersion = metadata.version,
                    previousTotal = previousTotal,
                    currentTotal = newFileList.size
                )
            }
        } catch (e: Exception) {
            AlignResult(success = false, error = e.message)
        }
    }
}
