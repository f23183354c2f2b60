/*
 * Starts Canon autofocus and records the outcome in afAccepted, focusLocked and
 * usedHalfPressFallback. A fatal I/O error on either trigger ends the action with failure, and so
 * does a rejected half-press. Otherwise the action returns success whatever the focus read or the
 * release gives. Focus status is read while the half-press is still held, and only then is it
 * released.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * 佳能对焦。
 *
 * 流程：
 * 1. **`DoAf`（0x9154）**：成功或返回设备忙（`0x2019`）即视为已接受。
 * 2. 其它错误时回退**半按快门**；之后尽力读 **`FocusFound`（0xD213）** 判定合焦，读不到不阻塞。
 * 3. 用了半按回退时最后释放半按（best-effort）。
 */
class EosDoAfAction : PtpAction("EosDoAfAction") {

    /** 是否报告 AF 已启动（`DoAf` 或半按回退被接受）。 */
    var afAccepted: Boolean = false
        private set

    /** FocusFound（0xD213）读到的合焦状态（null=未读到）。 */
    var focusLocked: Boolean? = null
        private set

    /** 是否走了半按回退路径且半按已被接受。 */
    var usedHalfPressFallback: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 1. 首选 DoAf
        val doAfCmd = CanonLiveViewCommands.doAf()
        val doAfResult = ctx.sync.execute(doAfCmd)

        // The fatal-link check comes before the response code. A dead link therefore fails at once
        // and does not try the half-press fallback.
        if (doAfResult.io.isFatal) {
            return ActionResult.fail(name, doAfResult, "对焦失败：USB 链路失效")
        }
        // 0x2019 = 设备忙，同样视为已接受
        val doAfOk = doAfResult.isSuccess || doAfResult.responseCode == 0x2019

        if (doAfOk) {
            afAccepted = true
            ctx.log(
                "✓ 佳能 DoAf(0x9154) 已接受" +
                    "（resp=${toHexOrDash(doAfResult.responseCode)}）",
            )
        } else {
            // 2. 回退：半按快门
            ctx.log("佳能 0x9154 不可用（resp=${toHexOrDash(doAfResult.responseCode)}），回退半按快门触发 AF")

            val halfOnCmd = CanonLiveViewCommands.remoteReleaseHalf()
            val halfOnResult = ctx.sync.execute(halfOnCmd)
            if (halfOnResult.io.isFatal) {
                return ActionResult.fail(name, halfOnResult, "半按对焦失败：USB 链路失效")
            }
            // Uses the same acceptance rule as DoAf, so a busy reply counts as accepted.
            val halfOk = halfOnResult.isSuccess ||
                halfOnResult.responseCode == 0x2019
            if (!halfOk) {
                ctx.log("✗ 佳能半按对焦也被拒 ${PtpStructuredLog.failure(name, halfOnCmd, halfOnResult)}")
                return ActionResult.fail(name, halfOnResult)
            }
            usedHalfPressFallback = true
            afAccepted = true
            ctx.log("✓ 佳能半按快门已下发（grade=1, mode=0）")
        }

        // 3. 可选读 FocusFound（0xD213），失败不阻塞
        readFocusFound(ctx)

        // 4. 仅当用了半按回退时才释放半按
        if (usedHalfPressFallback) {
            // The release is sent only on the fallback path. Its failure is only logged, so the
            // action still returns success.
            val halfOffCmd = CanonLiveViewCommands.remoteReleaseHalfOff()
            val halfOffResult = ctx.sync.execute(halfOffCmd)
            if (!halfOffResult.isSuccess) {
                ctx.log(
                    "佳能释放半按失败（best-effort）: resp=" +
                        toHexOrDash(halfOffResult.responseCode) +
                        " io=${halfOffResult.io}",
                )
            }
        }

        return ActionResult.ok(name)
    }

    /** 尽力读 `FocusFound`（0xD213），最多 3 次；读不到不阻塞。 */
    private suspend fun readFocusFound(ctx: PtpActionContext) {
        // Makes up to three attempts with 150 ms between them, so it waits at most two delays (300
        // ms) plus command time.
        repeat(3) { attempt ->
            val cmd = CanonLiveViewCommands.getFocusFound()
            val r = ctx.sync.execute(cmd)
            if (r.isSuccess) {
                // The first data byte is read unsigned (0..255), else the first response
                // parameter, else -1 for none. For example, data [0x01] gives locked and [0x00]
                // gives not locked. A successful reply with neither data nor parameters counts as
                // a miss and is retried.
                val v = when {
                    r.data.isNotEmpty() -> (r.data[0].toInt() and 0xFF)
                    r.responseParams.isNotEmpty() -> r.responseParams[0]
                    else -> -1
                }
                if (v >= 0) {
                    focusLocked = v != 0
                    ctx.log("佳能对焦状态 FocusFound=$v ⇒ ${if (focusLocked == true) "已合焦" else "未合焦"}")
                    return
                }
            }
            if (attempt < 2) delay(150)
        }
        // Reached only when all three attempts fail to give a value; focusLocked then stays null.
        ctx.log("佳能对焦状态读不到（0xD213 未提供），跳过合焦确认")
    }
}
