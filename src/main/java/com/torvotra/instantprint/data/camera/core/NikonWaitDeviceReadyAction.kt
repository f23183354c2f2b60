/*
 * Repeatedly sends the device-ready command until the reply is something other than busy, sleeping
 * between polls. Every exit returns ok, including a timeout and a non-busy failure, so the caller
 * always proceeds. timedOut and attempts are not reset at the start of execute, so values from an
 * earlier run on the same instance carry over.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * Nikon 等待设备就绪（0x90C8 DeviceReady 轮询）。
 *
 * 反复发 `0x90C8 DeviceReady`：
 *   - 成功且非 `0x2019 BUSY` → 设备就绪，立即返回
 *   - `0x2019 BUSY`   → 继续轮询
 *   - 其他失败        → 兜底放行
 *   - 超出 [timeoutMs] → 放行（记录日志）
 *
 * 设备信息未声明 0x90C8 时直接跳过。
 */
class NikonWaitDeviceReadyAction(
    private val info: PtpDeviceInfo?,
    /** 超时阈值（默认 `15000ms`）。 */
    private val timeoutMs: Long = 15000L,
    /** 单次休眠间隔（默认 `300ms`）。 */
    private val pollIntervalMs: Long = 300L,
) : PtpAction("NikonWaitDeviceReadyAction") {

    /** 是否命中超时。 */
    var timedOut: Boolean = false
        private set

    /** 实际执行的轮询次数（含首次）。 */
    var attempts: Int = 0
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        if (info != null && !info.supportsOperation(0x90C8)) {
            ctx.log("NikonWaitDeviceReady: 设备未声明 0x90C8，跳过等待")
            return ActionResult.ok(name)
        }
        val startedAt = System.currentTimeMillis()
        // The first send is counted before the loop, so a ready reply on the first try leaves
        // attempts at 1 and skips the log on the next check.
        attempts++
        var lastResult: PtpResult = ctx.sync.execute(NikonCommands.deviceReady())
        while (true) {
            // OK → 结束
            if (lastResult.isSuccess && lastResult.responseCode != 0x2019) {
                if (attempts > 1) {
                    ctx.log("Nikon 设备就绪（轮询 $attempts 次，${System.currentTimeMillis() - startedAt}ms）")
                }
                return ActionResult.ok(name)
            }
            // 失败且非 BUSY → 兜底放行
            if (!lastResult.isSuccess && lastResult.responseCode != 0x2019) {
                ctx.log("NikonWaitDeviceReady: 0x90C8 不可用，跳过等待")
                return ActionResult.ok(name)
            }
            // 超时保护
            if (System.currentTimeMillis() - startedAt >= timeoutMs) {
                timedOut = true
                ctx.log(
                    "NikonWaitDeviceReady: 等待就绪超时 ${timeoutMs}ms（$attempts 次仍 busy），" +
                        "继续后续流程"
                )
                return ActionResult.ok(name)
            }
            // delay suspends rather than blocks, so cancelling the coroutine stops polling here.
            delay(pollIntervalMs)
            attempts++
            lastResult = ctx.sync.execute(NikonCommands.deviceReady())
        }
    }
}
