package com.torvotra.instantprint.data.camera

/**
 * Level-1 等待的最终结局：每个 handle 要么已读到、要么仍未出现。
 *
 * @property readyHandles 已读取到的 handle。
 * @property missingHandles 等完仍没出现的 handle。
 */
data class Level1WaitResult(
    val readyHandles: List<Int>,
    val missingHandles: List<Int>,
) {
    /** 是否所有 handle 都读到了。 */
    val allReady: Boolean get() = missingHandles.isEmpty()

    /** 已经读到的 handle 数量。 */
    val readyCount: Int get() = readyHandles.size

    /** 未读到的 handle 数量。 */
    val missingCount: Int get() = missingHandles.size
}
