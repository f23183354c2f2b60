/*
 * Describes one processing unit in the pipeline, identified by mission type, stage and handle. It
 * has fixed identity fields plus progress fields (attempt count, state, next eligible time and
 * last error) that only code in the same module can change. Its key joins only the identity
 * triple, so tasks that differ just in priority or generation still share a key.
 */
package com.torvotra.instantprint.data.camera.core.pipeline

import com.torvotra.instantprint.data.camera.core.request.RequestPriority

/**
 * 流水线任务。
 *
 * 表达：“(missionType, stage, handle)” 在流水线中的一次处理请求，
 * 记录尝试次数、状态、下次允许重排时间与最近一次失败原因。
 */
class PipelineTask(
    /** 任务所属的断电恢复任务类型。 */
    val missionType: MissionType,

    /** 该任务对应的流水线阶段。 */
    val stage: MissionStage,

    /** 目标对象句柄。 */
    val handle: Int,

    /** 初始优先级。 */
    val priority: RequestPriority = RequestPriority.DEFAULT,

    /** 创建时的代际快照。 */
    val generation: Long,

    /** 最大尝试次数。 */
    val maxAttempts: Int = DefaultTaskMaxAttempts,

    /** 任务创建时间。 */
    val createdAtMs: Long = System.currentTimeMillis(),
) {
    /** 已尝试次数（首次为 0）。 */
    var attempt: Int = 0
        internal set

    /** 当前所处状态。 */
    var state: MissionTaskState = MissionTaskState.PENDING
        internal set

    /** 下次允许重排的时间。 */
    var eligibleAtMs: Long = 0L
        internal set

    /** 最近一次失败原因。 */
    var lastError: String? = null
        internal set

    /** 队列去重键：missionType/stage/handle。 */
    val key: String get() = "${missionType.name}/${stage.name}/$handle"

    /**
     * Prints "-" when no error has been recorded yet.
     */
    override fun toString(): String =
        "PipelineTask($key, prio=${priority.label}, state=${state.name}, " +
                "attempt=$attempt/$maxAttempts, gen=$generation, err=${lastError ?: "-"})"

    companion object {
        /** 默认最大尝试次数。 */
        private const val DefaultTaskMaxAttempts = 3
    }
}
