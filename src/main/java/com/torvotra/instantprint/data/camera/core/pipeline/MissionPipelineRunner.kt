package com.torvotra.instantprint.data.camera.core.pipeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * 统一任务管线的协程驱动层：把 [MissionTaskDispatcher]（队列 + 调度）接到协程执行循环上。
 *
 * - **收集就绪任务直接执行**：每次唤醒后不断取 [MissionTaskDispatcher.next]，
 *   交给 [MissionWorker] 执行，循环直到队列暂无可取任务。
 * - **按到期时间睡眠**：队列排空后，若有待重试任务则睡到最早一个到期点
 *   （[MissionTaskDispatcher.msUntilNextRetry]，至少 1ms），否则等待下一次 [submit] / [wake] 唤醒。
 * - [start] 启动循环，[stop] 取消循环。
 *
 * @param scope 承载执行循环的协程作用域。
 * @param dispatcher 统一状态机分发器。
 * @param worker 任务-管线执行体。
 * @param log 关键事件日志（可选）。
 */
class MissionPipelineRunner(
    private val scope: CoroutineScope,
    private val dispatcher: MissionTaskDispatcher,
    private val worker: MissionWorker,
    private val log: (String) -> Unit = {},
) {
    private var job: Job? = null
    // Conflated, so any number of submits or wakes before the loop waits collapse into one pending
    // signal. A signal sent during drain is kept, so the loop drains again instead of blocking.
    private val wakeup = Channel<Unit>(Channel.CONFLATED)

    /**
     * 启动执行循环。幂等：已在运行时忽略重复调用。
     */
    fun start() {
        val existing = job
        if (existing != null && existing.isActive) {
            log("任务管线运行器: 已在运行，忽略重复 start")
            return
        }
        job = scope.launch {
            while (isActive) {
                drain()
                if (!isActive) break
                val waitMs = dispatcher.msUntilNextRetry()
                if (waitMs != null) {
                    // Floored at 1ms because delay returns at once for zero or less, which would
                    // spin the loop while the retry is still due.
                    delay(waitMs.coerceAtLeast(1L))
                } else {
                    // A wake during the delay branch stays buffered and is taken on a later pass.
                    wakeup.receive()
                }
            }
        }
        log("任务管线运行器启动（enabled=${dispatcher.isEnabled()}）")
    }

    /**
     * 停止执行循环（取消协程）。幂等。
     */
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * 提交一个管线任务；被接收时唤醒执行循环。返回派发结果。
     *
     * @return [MissionSubmitOutcome]
     */
    fun submit(task: PipelineTask): MissionSubmitOutcome {
        val outcome = dispatcher.submit(task)
        if (outcome == MissionSubmitOutcome.ACCEPTED) {
            wakeup.trySend(Unit)
        }
        return outcome
    }

    /** 外部唤醒执行循环。 */
    fun wake() {
        wakeup.trySend(Unit)
    }

    /**
     * 排空就绪任务：不断取任务执行，直到 [MissionTaskDispatcher.next] 返回 null。
     * 执行异常记为可重试的失败结果。
     */
    private suspend fun drain() {
        while (true) {
            val task = dispatcher.next() ?: break  // 无可取任务即收手，等待唤醒或重试到期
            val result = try {
                worker.execute(task)
            } catch (error: Throwable) {
                log("任务管线: ${task.key} 执行异常 ${error.message}")
                MissionWorkerResult.fail(error.message ?: error.javaClass.simpleName, true)
            }
            dispatcher.complete(task, result)
            // After stop() the interrupted task is recorded and no further task is taken.
            currentCoroutineContext().ensureActive()
        }
    }
}
