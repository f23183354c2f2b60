/*
 * Sends a single CloseSession, which is built as DONT_RETRY. Both outcomes report under the name
 * "CloseSession" rather than this action's name.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Fuji 会话收尾：发送 CloseSession，失败时记录 ✗ 日志并返回失败结果。
 */
class FujiCloseSessionAction : PtpAction("FujiCloseSession") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val result = ctx.sync.execute(FujiCommands.closeSession())
        return if (result.isSuccess) {
            ActionResult.ok("CloseSession")
        } else {
            // A second, identical command is built here only so the failure log can describe the
            // request.
            ctx.log(
                "✗ Fuji CloseSession 失败 " +
                    PtpStructuredLog.failure("CloseSession", FujiCommands.closeSession(), result),
            )
            ActionResult.fail("CloseSession", result)
        }
    }
}
