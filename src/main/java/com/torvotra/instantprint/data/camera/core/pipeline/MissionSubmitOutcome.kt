package com.torvotra.instantprint.data.camera.core.pipeline

/** 任务-管线提交结果。 */
enum class MissionSubmitOutcome {
    /** 已接收。 */
    ACCEPTED,

    /** 与已有条目合并。 */
    MERGED,

    /** 已过时而被拒绝。 */
    REJECTED_OUTDATED,

    /** 阶段未知而被拒绝。 */
    REJECTED_UNKNOWN_STAGE,

    /** 影子（shadow）记录。 */
    SHADOW_RECORDED,
}
