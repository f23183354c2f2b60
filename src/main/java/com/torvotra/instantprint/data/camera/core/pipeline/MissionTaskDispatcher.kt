/*
 * Runs staged camera tasks through a single key-indexed table guarded by one lock. submit
 * validates generation and stage against the plans, then inserts or merges by key. next hands out
 * the first eligible PENDING or WAITING_RETRY task by priority and marks it RUNNING. complete must
 * follow next: it either removes the task and enqueues the plan's following stage, or schedules a
 * backoff retry or a final failure. Generation sweeps and explicit cancels remove entries, and
 * counters feed snapshot; while disabled, the table stays empty and only the submit counters move.
 */
package com.torvotra.instantprint.data.camera.core.pipeline

import com.torvotra.instantprint.data.camera.ConnectionGeneration
import com.torvotra.instantprint.data.camera.core.request.RequestPriority

/**
 * 可执行任务管线的核心。
 *
 *  1. **阶段推进**：按 [MissionPlan] 把阶段串起来——一个任务成功后自动提交下一阶段。
 *  2. **重试 + 退避**：失败按 [TaskRetryPolicy] 退避后重新入队。
 *  3. **代际取消**：附带 [ConnectionGeneration]，旧代际的任务被拒绝或取消。
 *
 * [enabled] = false（默认）时，[submit] 只记录不入队，[next] 始终返回 null。
 *
 * 线程安全：所有状态变更用一把锁。
 *
 * @param enabled        灰度开关（true 才真正派发）
 * @param plans          任务类型 → 阶段流水线
 * @param retryPolicy    重试/退避策略
 * @param generation     连接代际（取消判定）
 * @param clock          注入时钟（测试可控）
 * @param log            任务派发日志（可选）
 */
class MissionTaskDispatcher(
    private val enabled: Boolean = false,
    private val plans: Map<MissionType, MissionPlan> = MissionPlans.DEFAULT,
    private val retryPolicy: TaskRetryPolicy = TaskRetryPolicy(),
    private val generation: ConnectionGeneration = ConnectionGeneration(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {

    // Guards the task table and every counter; most log calls happen after the lock is released.
    private val lock = Any()

    /** 在途任务表：key → 任务（按优先级出队）。 */
    private val active = LinkedHashMap<String, PipelineTask>()

    // Monotonic counters exposed only through snapshot; submitted counts every call, including
    // shadow, rejected and merged ones.
    private var submitted = 0L
    private var merged = 0L
    private var succeeded = 0L
    private var failed = 0L
    private var cancelled = 0L
    private var advanced = 0L
    private var shadowSubmitted = 0L

    fun isEnabled(): Boolean = enabled

    // ─── 提交 / 合并 ────────────────────────────────────────────────

    /**
     * 提交一个阶段任务。
     * - 关闭态：只记 shadow，不入队（返回 [MissionSubmitOutcome.SHADOW_RECORDED]）。
     * - 旧代际：[MissionSubmitOutcome.REJECTED_OUTDATED]（不入队）。
     * - 计划外阶段：[MissionSubmitOutcome.REJECTED_UNKNOWN_STAGE]。
     * - 同 key 已在队且**同代际**：[MissionSubmitOutcome.MERGED]（单飞合并）。
     * - 同 key 已在队但代际不同：旧的标 CANCELLED 并替换，[MissionSubmitOutcome.ACCEPTED]。
     */
    fun submit(task: PipelineTask): MissionSubmitOutcome {
        // The outcome is decided under the lock and logged afterwards, so the log callback never
        // runs while the lock is held.
        val outcome = synchronized(lock) {
            submitted++
            if (!enabled) {
                shadowSubmitted++
                return@synchronized MissionSubmitOutcome.SHADOW_RECORDED
            }
            // An outdated submission is never enqueued, yet it still increments cancelled.
            if (!generation.isValid(task.generation)) {
                cancelled++
                return@synchronized MissionSubmitOutcome.REJECTED_OUTDATED
            }
            // A mission type with no plan is rejected here too; this outcome touches no counter
            // besides submitted.
            if (!isKnownStage(task)) return@synchronized MissionSubmitOutcome.REJECTED_UNKNOWN_STAGE

            // Duplicates are found by key alone, whatever the stored task's state is, so a
            // same-generation resubmission merges even into a RUNNING or WAITING_RETRY entry.
            val existing = active[task.key]
            when {
                existing == null -> {
                    active[task.key] = task
                    MissionSubmitOutcome.ACCEPTED
                }
                // A merge needs the same generation; resubmitting the stored object also merges.
                // The incoming task is neither stored nor changed.
                existing.generation == task.generation ->
                    // 同代际 + 同 key：单飞合并，只保留已有的那个。
                    MissionSubmitOutcome.MERGED.also { merged++ }
                else -> {
                    // 代际不同：旧的作废并替换。
                    existing.state = MissionTaskState.CANCELLED
                    // Replacing a RUNNING task means its later complete call fails the identity
                    // check and is ignored; LinkedHashMap keeps the key's original insertion
                    // position.
                    existing.lastError = "superseded by generation ${task.generation}"
                    cancelled++
                    active[task.key] = task
                    MissionSubmitOutcome.ACCEPTED
                }
            }
        }
        // Accepted and shadow outcomes are not logged.
        if (outcome == MissionSubmitOutcome.MERGED) {
            log("任务管线: 单飞合并 ${task.key}（同阶段已在队）")
        } else if (outcome == MissionSubmitOutcome.REJECTED_UNKNOWN_STAGE) {
            log("任务管线: 拒绝未知阶段 ${task.key}（该 mission 的计划里没有此阶段）")
        } else if (outcome == MissionSubmitOutcome.REJECTED_OUTDATED) {
            log("任务管线: 拒绝过期任务 ${task.key}（gen=${task.generation}, current=${generation.current}）")
        }
        return outcome
    }

    // ─── 出队（取下一个可执行任务） ─────────────────────────────────────

    /**
     * 取出当前下一个可执行任务（最高优先级、且重试退避已到期）。无则返回 null。
     * 取出的任务状态设为 [MissionTaskState.RUNNING]。
     */
    fun next(): PipelineTask? {
        if (!enabled) return null
        // The clock is read once, outside the lock, and all eligibility checks use that value.
        val now = clock()
        val picked = synchronized(lock) {
            // Priorities are scanned in RequestPriority declaration order, and within one priority
            // in table insertion order, so the oldest eligible task of the earliest priority wins;
            // each call scans the table once per priority.
            val candidate = RequestPriority.entries
                .asSequence()
                .flatMap { prio -> active.values.asSequence().filter { it.priority == prio } }
                .firstOrNull { t ->
                    (t.state == MissionTaskState.PENDING || t.state == MissionTaskState.WAITING_RETRY) &&
                        t.eligibleAtMs <= now
                }
            // Marking RUNNING inside the lock keeps two concurrent callers from receiving the same
            // task.
            candidate?.also { it.state = MissionTaskState.RUNNING }
        }
        // attempt counts past failures, so after one failure attempt is 1 and the log reports run
        // 2.
        if (picked != null && picked.attempt > 0) {
            log("任务管线: 重试第 ${picked.attempt + 1} 次 ${picked.key}")
        }
        return picked
    }

    // ─── 完成回调（推进 / 重试） ─────────────────────────────────────────

    /**
     * 报告任务结果。
     * - 成功：标记 SUCCEEDED，并把**下一阶段**提交回管线（保持同 handle/优先级/代际）。
     * - 失败且可重试 且 未超次数：计算退避，重新入队（WAITING_RETRY，到期后可再 [next]）。
     * - 失败且不可重试 / 超次：标记 FAILED。
     */
    fun complete(task: PipelineTask, result: MissionWorkerResult) {
        // These capture what to log once the lock is released.
        var nextToLog: MissionStage? = null
        var retryMs: Long? = null
        synchronized(lock) {
            if (!enabled) return
            // 任务不在管线里（已取消/被替换）或未在执行 → 忽略这次完成。
            if (active[task.key] !== task || task.state != MissionTaskState.RUNNING) {
                log("任务管线: 忽略迟到结果 ${task.key}（state=${task.state.name}）")
                return
            }
            // Success is counted before the next stage is resolved, and a mission without a plan
            // simply ends here.
            if (result.success) {
                succeeded++
                val next = plans[task.missionType]?.nextStage(task.stage)
                task.state = MissionTaskState.SUCCEEDED
                // The finished task leaves the table before its successor is inserted.
                active.remove(task.key)
                if (next != null) {
                    // 阶段推进：同 handle / 优先级 / 代际一路带入下一阶段。
                    advanced++
                    val nextTask = PipelineTask(
                        missionType = task.missionType,
                        stage = next,
                        handle = task.handle,
                        priority = task.priority,
                        generation = task.generation,
                        maxAttempts = task.maxAttempts,
                    )
                    // The successor bypasses submit, so there is no generation or stage check and
                    // submitted is not incremented; if the key is already taken, the successor is
                    // dropped even though advanced was counted.
                    if (active[nextTask.key] == null) active[nextTask.key] = nextTask
                    nextToLog = next
                }
            } else {
                // attempt is incremented before the limit check; with maxAttempts 3, failures one
                // and two retry, the third is final, so at most three runs happen.
                task.attempt++
                task.lastError = result.error
                val retryable = result.retryable && task.attempt < task.maxAttempts
                if (retryable) {
                    // The backoff gets the post-increment attempt, so the first retry uses
                    // backoffMs(1).
                    val backoff = retryPolicy.backoffMs(task.attempt)
                    retryMs = backoff
                    task.state = MissionTaskState.WAITING_RETRY
                    // The task stays in the table under its key; next skips it until eligibleAtMs
                    // passes.
                    task.eligibleAtMs = clock() + backoff
                } else {
                    task.state = MissionTaskState.FAILED
                    // Final failures are removed, so a later submit with the same key is accepted
                    // fresh.
                    failed++
                    active.remove(task.key)
                }
            }
        }
        nextToLog?.let { next -> log("任务管线: ${task.key} 完成，推进到 ${next.label}") }
        // The elvis branch runs only when no retry was scheduled, and the success check keeps
        // completed tasks from being logged as failures.
        retryMs?.let { backoff ->
            log("任务管线: ${task.key} 失败（${task.lastError}），${backoff}ms 后重试")
        } ?: run {
            if (!result.success) {
                log("任务管线: ${task.key} 终态失败（${task.lastError}，retryable=${result.retryable}）")
            }
        }
    }

    /** 距最近一个重试任务到期的等待 ms（无则 null）。 */
    fun msUntilNextRetry(): Long? {
        return synchronized(lock) {
            val now = clock()
            // Only WAITING_RETRY tasks count; PENDING ones give null. With eligibleAtMs 1500 and
            // now 1200 the result is 300, and with now 1600 it is clamped to 0, meaning a retry is
            // due.
            active.values
                .filter { it.state == MissionTaskState.WAITING_RETRY }
                .minOfOrNull { (it.eligibleAtMs - now) }
                ?.coerceAtLeast(0L)
        }
    }

    // ─── 取消 ──────────────────────────────────────────────────────────

    /** 取消所有已失效（代际落后）的任务。 */
    fun cancelOutdated(): Int {
        val cancelledKeys = synchronized(lock) {
            // Collecting a list first lets the loop remove from active without iterating the map
            // it mutates; RUNNING tasks are cancelled too and their results are then ignored.
            val outdated = active.values.filter { !generation.isValid(it.generation) }
            outdated.forEach { t ->
                t.state = MissionTaskState.CANCELLED
                t.lastError = "generation outdated: task=${t.generation}, current=${generation.current}"
                active.remove(t.key)
                cancelled++
            }
            // The cancelled tasks themselves are returned to the outer scope; only their count is
            // used.
            outdated
        }
        if (cancelledKeys.isNotEmpty()) {
            log("任务管线: 代际取消 ${cancelledKeys.size} 个任务（current=${generation.current}）")
        }
        return cancelledKeys.size
    }

    /** 取消某个 key 的在途任务；返回是否命中。 */
    fun cancel(key: String, reason: String = "cancelled"): Boolean {
        synchronized(lock) {
            // An unknown key returns false without logging or counting.
            val t = active[key] ?: return false
            t.state = MissionTaskState.CANCELLED
            t.lastError = reason
            active.remove(key)
            cancelled++
        }
        log("任务管线: 取消任务 $key（$reason）")
        return true
    }

    /** 全部取消（断连 / 停止）。 */
    fun cancelAll(reason: String = "disconnect"): Int {
        val n = synchronized(lock) {
            val size = active.size
            // The loop only mutates tasks, and the table is cleared after it, not entry by entry
            // during iteration.
            active.values.forEach { t ->
                t.state = MissionTaskState.CANCELLED
                t.lastError = reason
                cancelled++
            }
            active.clear()
            size
        }
        if (n > 0) log("任务管线: 全部取消 $n 个任务（$reason）")
        return n
    }

    // ─── 观测 ───────────────────────────────────────────────────────────

    fun snapshot(): MissionPipelineSnapshot = synchronized(lock) {
        // Every field is read under one lock, so the counts are consistent with one another.
        MissionPipelineSnapshot(
            enabled = enabled,
            active = active.size,
            running = active.values.count { it.state == MissionTaskState.RUNNING },
            waitingRetry = active.values.count { it.state == MissionTaskState.WAITING_RETRY },
            submitted = submitted,
            merged = merged,
            succeeded = succeeded,
            failed = failed,
            cancelled = cancelled,
            advanced = advanced,
            shadowSubmitted = shadowSubmitted,
        )
    }

    /** 当前在途任务 key 列表（观测用）。 */
    fun activeKeys(): List<String> = synchronized(lock) { active.keys.toList() }

    /** 当前在途的、且**等于给定 key 的任务**（无则 null）。 */
    fun taskOf(key: String): PipelineTask? = synchronized(lock) { active[key] }

    // ─── 内部 ───────────────────────────────────────────────────────────

    private fun isKnownStage(task: PipelineTask): Boolean {
        // A mission type absent from plans makes every stage unknown.
        val plan = plans[task.missionType] ?: return false
        return plan.stages.contains(task.stage)
    }
}
