/*
 * Maps each mission type to its fixed ordered stage list, which MissionPlan.nextStage walks one
 * step at a time; every sequence here ends at DELIVER, so asking for the stage after DELIVER
 * yields null.
 */
package com.torvotra.instantprint.data.camera.core.pipeline

/**
 * 各任务类型的默认阶段序列。
 *
 * - READ：取缩略图(LOAD_THUMBNAIL) → 取大图(LOAD_LARGE_PHOTO) → 交付(DELIVER)
 * - SYNC：取大图(LOAD_LARGE_PHOTO) → 同步(SYNC) → 交付(DELIVER)
 * - UPLOAD：取大图(LOAD_LARGE_PHOTO) → 上传(UPLOAD) → 交付(DELIVER)
 * - MARK：其它(OTHER) → 交付(DELIVER)
 */
object MissionPlans {
    /**
     * Read-only map built by mapOf; looking up a type with no entry returns null rather than a
     * plan.
     */
    val DEFAULT: Map<MissionType, MissionPlan> = mapOf(
        MissionType.READ to MissionPlan(
            listOf(MissionStage.LOAD_THUMBNAIL, MissionStage.LOAD_LARGE_PHOTO, MissionStage.DELIVER),
        ),
        MissionType.SYNC to MissionPlan(
            listOf(MissionStage.LOAD_LARGE_PHOTO, MissionStage.SYNC, MissionStage.DELIVER),
        ),
        MissionType.UPLOAD to MissionPlan(
            listOf(MissionStage.LOAD_LARGE_PHOTO, MissionStage.UPLOAD, MissionStage.DELIVER),
        ),
        MissionType.MARK to MissionPlan(
            listOf(MissionStage.OTHER, MissionStage.DELIVER),
        ),
    )
}
