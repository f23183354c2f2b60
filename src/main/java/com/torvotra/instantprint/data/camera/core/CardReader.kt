package com.torvotra.instantprint.data.camera.core

/**
 * 卡托伪 handle: 以文件索引在 [PSEUDO_HANDLE_BASE, PSEUDO_HANDLE_MAX) 区段内派生 handle,
 * photoId 末段 `_<handle>` 可反解出伪 handle, 再反推索引。
 */
object CardReader {
    /** 卡托伪 handle 区段起始 (0x7F000000)。 */
    const val PSEUDO_HANDLE_BASE = 0x7F00_0000

    /** 伪 handle 段上限 (排除此值)。 */
    const val PSEUDO_HANDLE_MAX = 0x7F00_1388

    /** 判卡托: handle 命中伪 handle 区段。 */
    fun isPseudoHandle(handle: Int): Boolean = handle in PSEUDO_HANDLE_BASE until PSEUDO_HANDLE_MAX

    /** 由文件索引 (0-based) 算伪 handle。 */
    fun pseudoHandleOf(index: Int): Int = index + PSEUDO_HANDLE_BASE

    /** 还原索引 (0-based)。 */
    fun indexOf(handle: Int): Int = handle - PSEUDO_HANDLE_BASE

    /** 从 photoId 最后一个 `_` 之后的部分还原伪 handle, 非卡托 / 非法格式 返回 null。 */
    fun handleFromPhotoId(photoId: String): Int? {
        val tail = photoId.substringAfterLast('_')
        // A non-numeric tail returns null. An id with no '_' is parsed as a whole.
        val handle = tail.toIntOrNull() ?: return null
        // The range holds 5000 handles, from 2130706432 (index 0) to 2130711431 (index 4999).
        return handle.takeIf { isPseudoHandle(it) }
    }

    /** 卡托伪 handle 已耗尽: handle 达到 PSEUDO_HANDLE_MAX。 */
    fun isExhausted(handle: Int): Boolean = handle >= PSEUDO_HANDLE_MAX
}
