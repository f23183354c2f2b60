package com.torvotra.instantprint.data.camera.core

/**
 * Sony 对象管理工具（纯函数）。
 */
object SonyObjectUtils {

    /** 
     * [splitSonyObjectHandleList] 的默认每批 handle 数。
     */
    const val SONY_HANDLE_BATCH_DEFAULT: Int = 64

    /**
     * 把大批 object handle 拆成多个批，每批 ≤ [batchSize] 个。
     * 空输入返回空列表（不产生 empty chunk）。
     */
    fun splitSonyObjectHandleList(
        handles: List<Int>,
        batchSize: Int = SONY_HANDLE_BATCH_DEFAULT,
    ): List<List<Int>> {
        // chunked would also reject a non-positive size; this check fails first and reports the
        // actual value.
        require(batchSize > 0) { "batchSize 必须 > 0，实际=$batchSize" }
        if (handles.isEmpty()) return emptyList()
        // Each batch keeps input order; e.g. 130 handles at the default 64 give batches of 64, 64
        // and 2.
        return handles.chunked(batchSize)
    }

    /**
     * 校验 cached 的 object map 是否对齐当前相机。
     *
     * 返回 cached 里有但当前相机不再有的 handle，以及当前相机有但 cached 里没有的 handle。
     */
    fun validateCachedObjectMapForSony(
        cachedHandles: Collection<Int>,
        currentHandles: Collection<Int>,
    ): SonyCacheValidation {
        val currentSet = currentHandles.toHashSet()
        val cachedSet = cachedHandles.toHashSet()
        // The sets only speed up lookups; results keep input order, and a duplicated handle
        // appears once per occurrence.
        val stale = cachedHandles.filterNot { it in currentSet }
        val missing = currentHandles.filterNot { it in cachedSet }
        return SonyCacheValidation(stale, missing)
    }

    /** 
     * Sony 机型 id → 名称。按 model id 查 [modelTable]，找不到时返回
     * "Sony 机型 (0x…)"（十六进制大写）。
     */
    fun getSonyModelIdDescription(modelId: Long, modelTable: Map<Long, String> = emptyMap()): String {
        // An unlisted id falls back to hex, e.g. 0x1a2b gives "Sony 机型 (0x1A2B)"; a negative id
        // prints as 16 hex digits.
        return modelTable[modelId]
            ?: "Sony 机型 (0x${java.lang.Long.toHexString(modelId).uppercase()})"
    }

    /**
     * 非 0 的 raw 值视为受保护。
     */
    fun checkSonyProtection(rawValue: Int): Boolean {
        // Any nonzero value, negative included, counts as protected.
        return rawValue != 0
    }
}
