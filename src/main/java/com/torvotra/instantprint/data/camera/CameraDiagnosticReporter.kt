/*
 * Logs each reported code with its optional context, passes it to the shared engine, and publishes
 * any alert the engine returns as the latest value of a state flow. Only one alert is held at a
 * time: a newer hit replaces an unconsumed one, and consume, resetGroup or reset clear it.
 */
package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 相机诊断上报器（单例）
 *
 * 调用 `report(code, level, context)` → 引擎计数判定 → 命中则发布最近一条 [CameraDiagnosticAlert]。
 *
 * 日志行格式：`相机诊断: <格式化码> | 上下文`；命中时另写 `相机诊断命中: G..`。
 */
object CameraDiagnosticReporter {

    private val engine: CameraDiagnosticEngine = CameraDiagnosticEngine.instance

    private val _lastAlert = MutableStateFlow<CameraDiagnosticAlert?>(null)
    val lastAlert: StateFlow<CameraDiagnosticAlert?> = _lastAlert.asStateFlow()

    /**
     * 上报一条诊断记录（写引擎窗口 + 条件发布命中）。
     *
     * @param code 诊断码（[CameraErrorCode]）；失败码写 w，其余写 i
     * @param level 诊断级别（交给引擎判定）
     * @param context 上下文（通常是异常消息，可为 null）
     * @return 本次命中的告警；未命中返回 null
     */
    fun report(
        code: Int,
        level: DiagnosticLevel = DiagnosticLevel.ERROR,
        context: String? = null,
    ): CameraDiagnosticAlert? {
        val line = buildString {
            append(CameraErrorCode.format(code))
            if (!context.isNullOrBlank()) append(" | ").append(context)
        }
        // Failure codes are logged as warnings and all others at info, before the engine runs, so
        // every report leaves a log line even without a hit.
        if (CameraErrorCode.isFailure(code)) {
            AppLogger.w("相机诊断: $line")
        } else {
            AppLogger.i("相机诊断: $line")
        }
        // On null the held alert stays as it was and nothing more is logged.
        val alert = engine.onLog(code, level) ?: return null
        _lastAlert.value = alert
        AppLogger.w(
            "相机诊断命中: ${alert.group.id} ${alert.group.title}" +
                " (窗口内 ${alert.hitCount} 次, 首次码=${alert.firstCode})",
        )
        return alert
    }

    /** 消费已处理的命中告警。 */
    fun consume() {
        _lastAlert.value = null
    }

    /** 重置某分组；若最近告警属于该分组则一并清除。 */
    fun resetGroup(groupId: String) {
        engine.reset(groupId)
        // Only an alert from the reset group is cleared; a pending alert from another group
        // survives.
        if (_lastAlert.value?.group?.id == groupId) _lastAlert.value = null
    }

    /** 全量重置。 */
    fun reset() {
        engine.resetAll()
        _lastAlert.value = null
    }
}
