/*
 * Contract for suspending execution of one pipeline stage, reporting success or failure.
 */
package com.torvotra.instantprint.data.camera.core.pipeline

/** 阶段任务执行 worker：执行一个阶段任务并返回结果。 */
interface MissionWorker {
    suspend fun execute(task: PipelineTask): MissionWorkerResult
}
