package com.torvotra.instantprint.data.camera.core.pipeline

/**
 * 任务流转规划：一个任务类型所经历的阶段序列。
 *
 * [nextStage] 返回给定阶段之后的下一阶段；已是终点阶段或阶段不在序列中时返回 null。
 *
 * 各类型的阶段序列见 [MissionPlans.DEFAULT]。
 *
 * 例：READ 的阶段序列是 [LOAD_THUMBNAIL, LOAD_LARGE_PHOTO, DELIVER]，
 * `nextStage(LOAD_THUMBNAIL)` 得到 `LOAD_LARGE_PHOTO`。
 */
data class MissionPlan(val stages: List<MissionStage>) {
    fun nextStage(current: MissionStage): MissionStage? {
        // indexOf gives -1 for an absent stage. Example: [OTHER, DELIVER] with DELIVER gives index
        // 1; 2 is not below 2, so null.
        val index = stages.indexOf(current)
        return if (index >= 0 && index + 1 < stages.size) stages[index + 1] else null
    }
}
