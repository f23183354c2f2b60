/*
 * Runs a USB live-view loop against whatever frame source the provider returns at each step, and
 * publishes the latest JPEG, a status, the last error text and a frame counter as state flows.
 * start() resets the counters, sends the source's start chain once, then launches two coroutines
 * in the given scope: a pump that fetches, paces and sends keep-alives, and a watchdog that checks
 * how long ago the last frame arrived. Long not-ready streaks, repeated failures and watchdog
 * timeouts all lead to restart(), which a mutex serializes and a minimum interval throttles. The
 * volatile flags stopRequested, paused and fetchInFlight are shared between the public calls, the
 * pump and the watchdog.
 */
package com.torvotra.instantprint.data.camera.liveview

import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * USB 取景（直播视图）引擎 —— 把"拉帧→上报→保活→自愈→抢焦"组装起来的编排器。
 *
 * 厂商无关：协议细节全部封在 [LiveViewFrameSource] 实现里，本类只做**流程控制**。
 *
 * 可靠性：
 *  1. keepAlive 按 [KEEP_ALIVE_INTERVAL_MS] 间隔触发。
 *  2. 多级自愈：**看门狗**（连续 [NO_FRAME_THRESHOLD_MS] 无新帧 → 重启）+ **连续未就绪**
 *     （连续 [NOT_READY_GIVEUP_MS] → 重启）+ **连续失败**（连续 [MAX_CONSECUTIVE_FAILURES] 次
 *     → 重启）。
 *  3. [paused] 标志让取景停止拉帧——由 [pauseForCapture]/[resumeAfterCapture] 在拍摄前后
 *     置位（仅在已跑取景时）；标志在稳态恒 false，取景取帧不受影响。
 *
 * 重启经 [restartMutex] 串行，状态通过 [StateFlow] 单向发布。
 */
class LiveViewEngine(
    /** 生命周期 scope。 */
    private val scope: CoroutineScope,
    /** 当前取景帧源；null = 相机未连接。 */
    private val sourceProvider: () -> LiveViewFrameSource?,
    /** 终端日志。 */
    private val log: (String) -> Unit,
    /** 毫秒时钟——节拍源。 */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Starts as null, and stop() and releaseImmediate() set it back to null; only the pump sets a
    // non-null value, once for each FramePoll.Frame.
    private val _frames = MutableStateFlow<ByteArray?>(null)
    /** 最新一帧 JPEG 字节；串流停止时为 null。 */
    val frames: StateFlow<ByteArray?> = _frames.asStateFlow()

    // Starts IDLE. start() sets STOPPED, UNSUPPORTED or STARTING; the pump sets STREAMING,
    // NO_FRAME or STOPPED; restart() sets NO_FRAME before it looks up the source.
    private val _status = MutableStateFlow(LiveViewStatus.IDLE)
    val status: StateFlow<LiveViewStatus> = _status.asStateFlow()

    // start() clears it, and so does the first frame after a non-STREAMING status; a run of
    // failures records only the reason of its first failure.
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** 帧序号（每收到一帧 +1），UI 可用来判断是否在更新。 */
    private val _frameSeq = MutableStateFlow(0L)
    // Nothing resets this counter, so it keeps rising across stop and start cycles.
    val frameSeq: StateFlow<Long> = _frameSeq.asStateFlow()

    /** 重启互斥。 */
    private val restartMutex = Mutex()

    // Both jobs are launched by start(); isActive and the pause and resume calls read pumpJob to
    // decide whether live view is running.
    private var pumpJob: Job? = null
    private var watchdogJob: Job? = null

    // These flags are volatile because coroutines that may run on different threads read and write
    // them.
    @Volatile private var stopRequested = false
    @Volatile private var paused = false
    // True only while fetchFrame() is running; pauseForCapture() waits on it and the watchdog
    // skips a tick while it is set.
    @Volatile private var fetchInFlight = false

    // Zero makes the watchdog skip its check; start, each frame, resume, restart and a watchdog
    // trigger all move it to the current clock value.
    @Volatile private var lastFrameAt = 0L
    // These counters are not volatile; the pump updates them, and restart() also resets them while
    // it holds the mutex.
    private var consecutiveFailures = 0
    private var lastKeepAliveAt = 0L
    private var lastRestartAt = 0L
    private var notReadySince = 0L

    // 帧率上报窗口
    private var fpsWindowStartAt = 0L
    private var fpsWindowFrames = 0
    private var fpsWindowFetchCost = 0L

    val isActive: Boolean get() = pumpJob?.isActive == true

    // ---------- 公开生命周期 ----------

    /**
     * 启动取景：[sourceProvider] 为 null = 相机未连接 → STOPPED 退出；帧源不支持取景
     * → UNSUPPORTED 退出。否则发一次启动链，随后起拉流泵与看门狗。
     */
    suspend fun start() {
        // A second start() while the pump is active changes no state.
        if (pumpJob?.isActive == true) {
            log("取景已在运行，忽略重复启动")
            return
        }
        val source = sourceProvider()
        if (source == null) {
            _status.value = LiveViewStatus.STOPPED
            _lastError.value = "相机未连接"
            return
        }
        if (!source.supportsLiveView()) {
            _status.value = LiveViewStatus.UNSUPPORTED
            _lastError.value = "该相机暂不支持 USB 取景，仍可直接拍摄"
            log("${source.brandLabel} 不支持取景")
            return
        }
        // All streak, throttle and fps state is reset before the start chain, so an earlier run
        // cannot affect this one.
        stopRequested = false
        paused = false
        consecutiveFailures = 0
        notReadySince = 0L
        lastRestartAt = 0L
        lastKeepAliveAt = clock()
        fpsWindowStartAt = 0L
        fpsWindowFrames = 0
        fpsWindowFetchCost = 0L
        _lastError.value = null
        _status.value = LiveViewStatus.STARTING

        // 启动链只发一次。结果**不决定是否拉流**：仅记日志、透传错误文案，由拉流验证。
        val result = try {
            source.startLiveView()
        } catch (e: Throwable) {
            // A thrown start chain becomes a failed result carrying the message, or the class name
            // when there is no message.
            StartResult(success = false, error = e.message ?: e.javaClass.simpleName)
        }
        if (result.success) {
            log("✓ ${source.brandLabel} 取景启动链完成（${result.path}）")
        } else {
            log("⚠ ${source.brandLabel} 取景启动链未成功（${result.error}），仍继续拉流验证")
            _lastError.value = result.error
        }
        // The watchdog measures from after the start chain, so a slow chain is not counted as time
        // without frames.
        lastFrameAt = clock()
        launchPump()
        launchWatchdog()
    }

    /** 正常停止取景：关流/退出直播模式，释放帧。 */
    suspend fun stop(reason: String = "主动停止") {
        // Set first so that both loops see the stop on their next check, even before cancellation
        // reaches them.
        stopRequested = true
        pumpJob?.cancel(); pumpJob = null
        watchdogJob?.cancel(); watchdogJob = null
        paused = false
        fetchInFlight = false
        _frames.value = null
        _status.value = LiveViewStatus.STOPPED
        // If no source is available at this point, no stop command is sent.
        val s = sourceProvider()
        if (s != null) {
            try { s.stopLiveView() } catch (e: Throwable) { log("关闭取景异常（已忽略）: ${e.message}") }
        }
        log("取景已停止（$reason）")
    }

    /**
     * 相机被拔 / 会话结束时调用：只取消泵与看门狗、释放帧，**不做任何 USB I/O**
     * （不发退出直播指令）。**不可 suspend**。
     */
    fun releaseImmediate() {
        // Unlike stop(), paused and fetchInFlight are left unchanged here; start() clears paused
        // again.
        stopRequested = true
        pumpJob?.cancel(); pumpJob = null
        watchdogJob?.cancel(); watchdogJob = null
        _frames.value = null
        _status.value = LiveViewStatus.STOPPED
    }

    /**
     * 拍摄前暂停取景拉帧（仅在已跑取景时）。若有在飞的取帧，最多等 [IN_FLIGHT_WAIT_MS]
     * 让它返回；超时只记日志，继续拍摄。
     */
    suspend fun pauseForCapture() {
        if (pumpJob?.isActive != true) return
        // Set before waiting so the pump starts no new fetch; a fetch already running still
        // finishes. Taken under the restart lock so a running restart cannot clear it afterwards.
        restartMutex.withLock { paused = true }
        // Polls every 10 ms. The block returns Unit when the fetch finishes and null on timeout,
        // so the log call runs only after the timeout.
        withTimeoutOrNull(IN_FLIGHT_WAIT_MS) {
            while (fetchInFlight) delay(10)
        } ?: log("取景暂停：等待在飞帧超时（${IN_FLIGHT_WAIT_MS}ms），继续拍摄")
    }

    /** 拍摄结束后恢复取景拉帧。 */
    fun resumeAfterCapture() {
        if (pumpJob?.isActive != true) return
        paused = false
        // Restarts the idle clock so that the watchdog does not count the pause as time without
        // frames.
        lastFrameAt = clock()
    }

    /** 手动触发一次对焦。 */
    suspend fun focusNow(): FocusResult {
        // Exceptions from focus() come back as a failed result instead of being thrown.
        val s = sourceProvider() ?: return FocusResult(false, message = "相机未连接")
        return try { s.focus() } catch (e: Throwable) {
            FocusResult(false, message = e.message ?: "对焦失败")
        }
    }

    // ---------- 拉流泵 ----------

    private fun launchPump() {
        pumpJob = scope.launch {
            while (isActive && !stopRequested) {
                if (paused) {
                    delay(PAUSE_POLL_MS)
                    continue
                }
                // 每圈取一次源；帧源失效（相机断开）即停止拉流。
                val src = sourceProvider() ?: run {
                    log("取景帧泵：帧源已失效（相机断开），停止拉流")
                    _status.value = LiveViewStatus.STOPPED
                    _lastError.value = "相机已断开"
                    break
                }
                fetchInFlight = true
                val t0 = clock()
                val poll = try {
                    src.fetchFrame()
                } catch (e: CancellationException) {
                    fetchInFlight = false
                    throw e
                } catch (e: Throwable) {
                    FramePoll.Failed(e.message ?: "取景帧异常")
                }
                fetchInFlight = false
                val fetchCost = clock() - t0

                // With a 33 ms target, a 20 ms fetch waits 13 ms and a 50 ms fetch waits 0 ms; the
                // NotReady and Failed branches override this value.
                var pacing = pacingDelay(fetchCost)
                when (poll) {
                    is FramePoll.Frame -> {
                        consecutiveFailures = 0
                        notReadySince = 0L
                        lastFrameAt = clock()
                        _frames.value = poll.image
                        _frameSeq.value = _frameSeq.value + 1
                        // The status changes, and the log line is written, only on the first frame
                        // after STARTING, NO_FRAME or a restart.
                        if (_status.value != LiveViewStatus.STREAMING) {
                            _status.value = LiveViewStatus.STREAMING
                            _lastError.value = null
                            log("✓ 取景出帧（首帧 ${poll.image.size}B）")
                        }
                        // 每 ~[FPS_REPORT_INTERVAL_MS] 报一次区间内帧率与平均每帧耗时。
                        reportFrameRate(fetchCost)
                    }
                    FramePoll.NotReady -> {
                        if (_status.value == LiveViewStatus.STARTING) {
                            // 一次空但未报错：可能机身还没真出帧。记入状态供诊断，不立刻判死。
                            _status.value = LiveViewStatus.NO_FRAME
                        }
                        // 连续未就绪达 [NOT_READY_GIVEUP_MS] 才重启取景，此前快速轻量轮询。
                        val now = clock()
                        // Zero means no streak. For example, a first NotReady at t=1000 and
                        // another at t=2500 give waited=1500, which reaches the limit and triggers
                        // a restart.
                        if (notReadySince == 0L) notReadySince = now
                        val waited = now - notReadySince
                        if (waited >= NOT_READY_GIVEUP_MS) {
                            log("⏰ 取景 ${waited}ms 连续未就绪（机身不产帧）→ 重启取景")
                            notReadySince = 0L
                            restart("连续 ${waited}ms 未就绪")
                            // Skips the keep-alive and the delay, so the first fetch after a
                            // restart happens at once.
                            continue
                        }
                        pacing = NOT_READY_RETRY_MS
                    }
                    is FramePoll.Failed -> {
                        consecutiveFailures++
                        // 首次失败打一条日志供诊断，之后不刷屏
                        if (consecutiveFailures == 1) {
                            log("取景帧失败: ${poll.reason}")
                            _lastError.value = poll.reason
                        }
                        // With a limit of 8, the eighth failure in a row calls restart(); a frame
                        // in between resets the count to zero.
                        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                            restart("连续 $consecutiveFailures 帧失败")
                            // A restart resets the counter; a throttled one leaves it, so pace
                            // the retry instead of fetching again at once.
                            if (consecutiveFailures == 0) continue
                            pacing = FAIL_RETRY_MS
                        } else {
                            pacing = FAIL_RETRY_MS
                        }
                    }
                    is FramePoll.LinkLost -> {
                        // Ends the pump; the watchdog stops at its next tick.
                        log("取景帧泵停止：${poll.reason}")
                        _status.value = LiveViewStatus.STOPPED
                        _lastError.value = poll.reason
                        // Ends the loop; frames keeps its last image and the watchdog exits at its
                        // next tick.
                        break
                    }
                }

                // keepAlive 按固定墙钟间隔触发
                maybeKeepAlive(src)

                delay(pacing)
            }
        }
    }

    /**
     * 周期性保活（间隔 [KEEP_ALIVE_INTERVAL_MS]）。
     * 失败只记日志不拔泵——真断链会由看门狗按无新帧兜底拉起重启。
     */
    private suspend fun maybeKeepAlive(src: LiveViewFrameSource) {
        val now = clock()
        // lastKeepAliveAt is set at start, so the first keep-alive is sent on the first pass at
        // least 30 s later, and only on a pass that reaches this line.
        if (now - lastKeepAliveAt < KEEP_ALIVE_INTERVAL_MS) return
        lastKeepAliveAt = now
        try {
            src.keepAlive()
        } catch (e: Throwable) {
            log("取景保活异常（已忽略）: ${e.message}")
        }
    }

    /**
     * 帧间 pacing：按单帧实测耗时算还需等多久，把节拍打到目标周期 [TARGET_FRAME_PERIOD_MS]。
     */
    private fun pacingDelay(fetchCost: Long): Long = pacingDelayFor(fetchCost)

    /**
     * 区间内平均每帧耗时 → 约每 3s 打一条帧率日志。
     * 首帧只开窗、不计入；fps = 窗口帧数 / 窗口时长。
     */
    private fun reportFrameRate(fetchCost: Long) {
        val now = clock()
        // The first frame only opens the window. For example, 90 frames counted over 3000 ms with
        // 1800 ms of total fetch time report avgFetch 20, avgPace 33 (integer division) and 30.0
        // fps.
        if (fpsWindowStartAt == 0L) {
            fpsWindowStartAt = now
            fpsWindowFrames = 0
            fpsWindowFetchCost = 0L
            return
        }
        fpsWindowFrames++
        fpsWindowFetchCost += fetchCost
        val elapsed = now - fpsWindowStartAt
        if (elapsed >= FPS_REPORT_INTERVAL_MS) {
            // fpsWindowFrames is at least 1 here and elapsed is at least 3000, so neither division
            // can divide by zero.
            val avgFetch = fpsWindowFetchCost / fpsWindowFrames
            val avgPace = elapsed / fpsWindowFrames
            val fps = fpsWindowFrames * 1000.0 / elapsed
            val fpsText = "%.1f".format(Locale.US, fps)
            log("取景帧率 ${fpsText}fps（帧耗时 ${avgFetch}ms / 节拍 ${avgPace}ms / 目标 ${TARGET_FRAME_PERIOD_MS}ms）")
            fpsWindowStartAt = now
            fpsWindowFrames = 0
            fpsWindowFetchCost = 0L
        }
    }

    // ---------- 看门狗：无新帧重启 ----------

    private fun launchWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive && !stopRequested) {
                delay(WATCHDOG_INTERVAL_MS)
                // Ends the watchdog once the pump has stopped on its own, for example on LinkLost
                // or a missing source.
                if (pumpJob?.isActive != true) break
                // A pause or a fetch in progress is never treated as a stall.
                if (stopRequested || paused || fetchInFlight) continue
                val last = lastFrameAt
                if (last <= 0L) continue
                val idle = clock() - last
                // A last frame at 10000 and a tick at 16000 give idle 6000, which triggers a
                // restart; with a 2 s tick, a stall is detected 6 to 8 s after the last frame.
                if (idle >= NO_FRAME_THRESHOLD_MS) {
                    log("⏰ 取景看门狗：${idle}ms 无新帧 → 重启取景")
                    // Reset before restart(), so that a throttled restart does not fire again on
                    // the very next tick.
                    lastFrameAt = clock() // 重置，避免连续触发
                    restart("看门狗：${idle}ms 无新帧")
                }
            }
        }
    }

    /**
     * 重启取景（停 → 启）。串行于 [restartMutex]，距上次重启不足 [RESTART_MIN_INTERVAL_MS]
     * 则跳过。重启会清零失败计数、重置看门狗计时，并清除 [paused]。
     */
    private suspend fun restart(reason: String) {
        // pauseForCapture() sets paused under this same lock, so a restart cannot clear it
        // mid-way.
        restartMutex.withLock {
            val now = clock()
            // For example, a last restart at 5000 and now at 7000 give 2000 < 3000, so the restart
            // is skipped.
            if (now - lastRestartAt < RESTART_MIN_INTERVAL_MS) {
                log("取景重启节流中（${now - lastRestartAt}ms < ${RESTART_MIN_INTERVAL_MS}ms），跳过：$reason")
                // This non-local return leaves the counters unchanged; the pump checks whether
                // consecutiveFailures is zero to tell a skipped restart from a real one.
                return
            }
            lastRestartAt = now
            consecutiveFailures = 0
            notReadySince = 0L
            fpsWindowStartAt = 0L
            _status.value = LiveViewStatus.NO_FRAME
            // Without a source, the counters are already reset and the status stays NO_FRAME, but
            // no commands are sent.
            val src = sourceProvider() ?: return
            log("♻ 重启取景（$reason）")
            // Stop and start are sent in that order, and each one's failure is only logged, so
            // lastFrameAt and paused below are still reset.
            try { src.stopLiveView() } catch (e: Throwable) {
                log("重启前关闭取景异常（已忽略）: ${e.message}")
            }
            try {
                val r = src.startLiveView()
                if (!r.success) log("重启后启动链未成功：${r.error}")
            } catch (e: Throwable) {
                log("重启后启动异常: ${e.message}")
            }
            lastFrameAt = clock()
            paused = false
        }
    }

    // pacingDelayFor is public so it can be tested on its own: period 33 with fetchCost 40 gives
    // -7, which is raised to the 0 ms floor.
    companion object {
        /** 无新帧多久算"死"（毫秒）→ 触发看门狗重启。 */
        const val NO_FRAME_THRESHOLD_MS = 6_000L
        /** 看门狗轮询间隔（毫秒）。 */
        const val WATCHDOG_INTERVAL_MS = 2_000L
        /** 连续拉帧失败达此值 → 重启取景。 */
        const val MAX_CONSECUTIVE_FAILURES = 8
        /** 取帧失败后的重试节拍（毫秒）。 */
        const val FAIL_RETRY_MS = 120L
        /** 取景帧"未就绪"时的快速轻量轮询节拍（毫秒）。 */
        const val NOT_READY_RETRY_MS = 20L
        /** 连续"取景帧未就绪"达此时长 → 升级重启取景。 */
        const val NOT_READY_GIVEUP_MS = 1_500L
        /** 暂停期间的轮询节拍（毫秒）。 */
        const val PAUSE_POLL_MS = 100L
        /** 重启节流：距上次重启不足此间隔不再触发，防风暴。 */
        const val RESTART_MIN_INTERVAL_MS = 3_000L
        /** 拍摄前等在飞取帧返回的上限（毫秒）；超时则放弃等、直接拍。 */
        const val IN_FLIGHT_WAIT_MS = 1_500L
        /** keepAlive 间隔（毫秒）。 */
        const val KEEP_ALIVE_INTERVAL_MS = 30_000L
        /** 帧率上报窗口（毫秒一次）。 */
        const val FPS_REPORT_INTERVAL_MS = 3_000L
        /** 帧最小间隔下限（毫秒）；正常节拍由 [pacingDelay] 按耗时算。 */
        const val MIN_FRAME_GAP_MS = 0L
        /**
         * 目标帧周期（毫秒）≈ 30fps：pacing = 目标周期减去帧耗时（耗时已达目标则立即拉下一帧）。
         */
        const val TARGET_FRAME_PERIOD_MS = 33L

        /** 帧间 pacing 纯函数（可单测）：period 减单帧耗时，下限 [MIN_FRAME_GAP_MS]。 */
        fun pacingDelayFor(fetchCost: Long, period: Long = TARGET_FRAME_PERIOD_MS): Long =
            (period - fetchCost).coerceAtLeast(MIN_FRAME_GAP_MS)
    }
}
