package com.torvotra.instantprint.data.camera

/**
 * 相机 USB 多存储的卡标签规则。
 *
 * @param slotIndex 该存储槽序号。
 * @param slotCount 存储槽总数（单卡为 1）。
 * @return 多卡且 slotIndex >= 1 时返回 "卡N"（N=slotIndex），否则返回 null（不加后缀）。
 */
fun storageSlotLabel(slotIndex: Int, slotCount: Int): String? =
    if (slotCount > 1 && slotIndex >= 1) "卡$slotIndex" else null
