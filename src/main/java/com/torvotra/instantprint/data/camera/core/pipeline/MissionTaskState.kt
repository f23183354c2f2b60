package com.torvotra.instantprint.data.camera.core.pipeline

/** 任务在管线中的状态。 */
enum class MissionTaskState {
    /** 已提交，等待被取出执行。 */
    PENDING,

    /** 已被取出，执行中。 */
    RUNNING,

    /** 上次执行失败但可重试，已按退避重新入队、等待重新取出。 */
    WAITING_RETRY,

    /** 本阶段执行成功。 */
    SUCCEEDED,

    /** 终态失败（不可重试 / 重试用尽）。 */
    FAILED,

    /** 代际过期或显式取消，已丢弃。 */
    CANCELLED,
}
