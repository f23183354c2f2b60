package com.torvotra.instantprint.data.camera.core

/**
 * 事件轮询中新出现句柄的筛选：纯策略，无 IO。
 */
object EosEventPollFallback {

    /**
     * 过滤出本轮新出现的句柄。
     *
     * @param previous 已处理过的句柄（本方法不修改它）。
     * @param current 本轮按设备返回顺序的句柄。
     * @return 不在 [previous] 中的正值句柄，按出现顺序、不含重复；没有时返回空列表。
     */
    fun newHandles(
        previous: Set<Int>,
        current: List<Int>,
    ): List<Int> {
        // The LinkedHashSet drops repeats within one poll while keeping device order; zero and
        // negative handles are never picked.
        val picked = LinkedHashSet<Int>(current.size)
        for (h in current) {
            if (h <= 0) continue
            if (previous.contains(h)) continue
            picked.add(h)
        }
        return picked.toList()
    }
}
