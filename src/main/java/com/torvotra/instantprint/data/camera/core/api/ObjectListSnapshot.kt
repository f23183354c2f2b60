/*
 * Pairs the full handle list with the subset that is new.
 */
package com.torvotra.instantprint.data.camera.core.api

/**
 * ObjectListSnapshot — 对象列表快照，用于 initialLoadAll。
 */
class ObjectListSnapshot(
    /** 全量句柄列表 */
    val allHandles: List<Int>,
    /** 新增句柄列表（initial 时为全量） */
    val brandNewHandles: List<Int>,
) {
    /**
     * Both counts are recomputed from the lists on every access.
     */
    val totalCount: Int get() = allHandles.size
    val newCount: Int get() = brandNewHandles.size

    override fun toString() = "ObjectListSnapshot(all=$totalCount, brandNew=$newCount)"

    companion object {
        /**
         * Passes the same list as both fields, so for three handles totalCount and newCount are
         * both 3.
         */
        fun initial(handles: List<Int>) = ObjectListSnapshot(
            allHandles = handles,
            brandNewHandles = handles,
        )
    }
}
