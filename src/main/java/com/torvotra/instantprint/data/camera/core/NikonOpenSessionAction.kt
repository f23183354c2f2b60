package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * 【Nikon 专用】OpenSession 并处理 0x201E AlreadyOpened。
 *
 * 行为：
 * 1. 对 OpenSession 返回 0x201E 时，主动 CloseSession 再重试一次；
 * 2. 每次 OpenSession 前，底层 TX ID 重置为 1；
 * 3. 仍失败则返回 [ActionResult.fail]，由调用方处理。
 *
 * 参数：无。
 */
class NikonOpenSessionAction : PtpAction(name = "NikonOpenSession") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 首次 OpenSession 前重置 TX ID
        ctx.sync.resetTransactionId(1)
        var r = ctx.sync.execute(NikonCommands.openSession())

        // 0x201E：SessionAlreadyOpen，尝试关闭再重开
        if (r.responseCode == 0x201E) {
            ctx.log("Nikon OpenSession: 0x201E SessionAlreadyOpen，CloseSession 后重开")
            // The CloseSession result is ignored; only the reopen's response decides the outcome.
            ctx.sync.execute(NikonCommands.closeSession())
            // Pause so the close can take effect before reopening.
            delay(500)
            // Reset again so the reopen also starts at TX ID 1.
            ctx.sync.resetTransactionId(1)
            r = ctx.sync.execute(NikonCommands.openSession())

            // 重开后仍失败，直接返回失败，不做无限重试
            if (r.responseCode == 0x201E) {
                ctx.log("✗ Nikon OpenSession: 重开后仍 0x201E，会话被占用，不再重试")
                return ActionResult.fail(
                    "OpenSession", r,
                    "Nikon 会话仍被占用（0x201E），CloseSession+重开未能释放"
                )
            }
        }

        // Errors other than 0x201E on either attempt end here without retry.
        if (!r.isSuccess) return ActionResult.fail("OpenSession", r)

        ctx.log("✓ NikonOpenSessionAction 完成")
        return ActionResult.ok("OpenSession", r.data)
    }
}
