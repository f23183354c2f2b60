/*
 * Opens a Fuji PTP session and resets the transaction counter to 1 first. If the reply is 0x201E,
 * it sends one CloseSession, pauses 500 ms and retries once. On success the result carries the
 * response data.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * Fuji 版 OpenSession：
 *
 * - 成功 → 返回 `OpenSession` 结果
 * - `0x201E SessionAlreadyOpen` → 先发 `Fuji_CloseSession`，等待 500ms 后重发 OpenSession；重开后仍 0x201E 则失败
 * - 其他失败 → 直接返回失败
 */
class FujiOpenSessionAction : PtpAction("FujiOpenSession") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // The counter is reset to 1 before each OpenSession attempt, including the retry below.
        ctx.sync.resetTransactionId(1)
        val r = ctx.sync.execute(FujiCommands.openSession())

        if (r.responseCode == 0x201E) {
            ctx.log("Fuji OpenSession: 0x201E SessionAlreadyOpen，CloseSession 后重开")
            ctx.sync.execute(FujiCommands.closeSession())
            // The CloseSession response is ignored; only the reopened session's response code
            // decides the outcome.
            delay(500)
            ctx.sync.resetTransactionId(1)
            val r2 = ctx.sync.execute(FujiCommands.openSession())
            // 重开后仍 0x201E：会话仍被占用，不再重试
            if (r2.responseCode == 0x201E) {
                ctx.log("✗ Fuji OpenSession: 重开后仍 0x201E，会话被占用，不再重试")
                return ActionResult.fail(
                    "OpenSession",
                    r2,
                    "Fuji 会话仍被占用（0x201E），CloseSession+重开未能释放",
                )
            }
            if (!r2.isSuccess) return ActionResult.fail("OpenSession", r2)
            ctx.log("✓ FujiOpenSessionAction 完成")
            return ActionResult.ok("OpenSession", r2.data)
        }

        if (!r.isSuccess) return ActionResult.fail("OpenSession", r)
        ctx.log("✓ FujiOpenSessionAction 完成")
        return ActionResult.ok("OpenSession", r.data)
    }
}
