/*
 * Keeps, per pseudo handle, a file of any type F and an optional storage label in two maps that
 * are filled and cleared together.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 卡托伪 handle -> 文件 / 存储标签的映射表。
 */
class CardReaderHandleMap<F> {
    private val files = HashMap<Int, F>()

    // handle 关联的存储标签; 未给标签的 handle 不在表里。
    private val labels = HashMap<Int, String>()

    /** 写入 handle->文件; 给了存储标签时同时写入 handle->标签。 */
    fun put(handle: Int, file: F, storageLabel: String? = null) {
        files[handle] = file
        // A null label leaves any label already stored for this handle unchanged.
        storageLabel?.let { labels[handle] = it }
    }

    fun fileOf(handle: Int): F? = files[handle]

    fun labelOf(handle: Int): String? = labels[handle]

    val size: Int
        get() = files.size

    /**
     * Returns a copy, so later puts do not change it.
     */
    fun handles(): Set<Int> = files.keys.toSet()

    fun clear() {
        files.clear()
        labels.clear()
    }
}
