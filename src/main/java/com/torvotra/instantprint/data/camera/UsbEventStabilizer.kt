package com.torvotra.instantprint.data.camera

/**
 * USB attach/detach 事件稳定性判定 — "绑定最后事件的稳定窗口"（纯逻辑，可 JVM 单测）。
 *
 * 设计：attach/detach 都不立即执行，而是启动一个固定 [windowMs] 的稳定窗口，每来一条新事件就
 * 【覆盖最终意图】（last intent wins）、**不延长计时**（固定窗口，避免事件风暴把窗口无限推迟导致永不判定）。
 * 窗口到期 → 用最后一个意图一次性判定。
 *
 * 线程安全：本类不持锁，调用方需把所有方法串行化在同一线程；计时器由调用方按 [EventAck.windowId] 排期。
 * 用 windowId 做会话代号，避免"到期回调"误判已被 reset 的旧窗口。
 */
class UsbEventStabilizer(
    /** 稳定窗口时长（ms）。该时长内新到的连续事件视为同一批，只处置最后一个意图。 */
    val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    private var seq = 0L
    private var openWindowId = 0L
    private var finalAttached = false
    private var finalDeviceKey: String? = null
    /** 当前窗口内累计事件数（含开窗那条）；reset 时清零。仅供测试/日志观察，逻辑不依赖它。 */
    var mergedEventCount = 0
        private set

    /** 调用方据此决定是否排一次延迟任务；同一窗口内的后续事件不新排。 */
    data class EventAck(val windowId: Long, val windowOpened: Boolean)

    /** 窗口到期时给出的一次性判定（最后一个意图胜出）。 */
    data class Decision(val windowId: Long, val attached: Boolean, val deviceKey: String?)

    /** 收到一条 attach/detach 事件：覆盖最终意图，必要时开窗。不延长已开窗的计时。 */
    fun onEvent(attached: Boolean, deviceKey: String?): EventAck {
        seq += 1
        finalAttached = attached
        finalDeviceKey = deviceKey
        mergedEventCount++
        return if (openWindowId == 0L) {
            // seq only grows and is never 0 here, so each window gets a fresh nonzero id and a
            // timer for a settled or reset window cannot match a later one.
            openWindowId = seq
            // Restart the count at 1 because settle does not clear it from the previous window.
            mergedEventCount = 1
            EventAck(openWindowId, windowOpened = true)
        } else {
            EventAck(openWindowId, windowOpened = false)
        }
    }

    /**
     * 窗口到期处置。仅当 [windowId] 仍是"当前窗口"时产出判定并关窗；
     * 已 reset/开新窗的旧回调返回 null。
     */
    fun settle(windowId: Long): Decision? {
        // A stale id, or any id while no window is open, yields null, so each window settles at
        // most once; e.g. attach, detach, attach within 400 ms settles once as attached.
        if (openWindowId == 0L || openWindowId != windowId) return null
        val decision = Decision(windowId, finalAttached, finalDeviceKey)
        openWindowId = 0L
        finalDeviceKey = null
        return decision
    }

    /** 当前打开的窗口 id；0 表示没有打开的窗口。 */
    val currentWindowId: Long get() = openWindowId

    /** 当前是否在攒稳定窗口（有未处置的事件等待到期）。 */
    val isWaiting: Boolean get() = openWindowId != 0L

    /** 清理会话（测试/状态复位用）。 */
    fun reset() {
        openWindowId = 0L
        finalDeviceKey = null
        mergedEventCount = 0
    }

    companion object {
        /** 默认稳定窗口时长（ms）。 */
        const val DEFAULT_WINDOW_MS = 400L
    }
}
