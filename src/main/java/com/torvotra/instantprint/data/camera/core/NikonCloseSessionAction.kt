/*
 * Sends the Nikon close-session command once and turns the response into an ok or fail result,
 * logging the failure.
 */
package com.torvotra.instantprint.data.camera.core

/** Nikon 关闭会话 0x1003 */
class NikonCloseSessionAction : PtpAction("NikonCloseSession") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val res = ctx.sync.execute(NikonCommands.closeSession())
        return if (res.isSuccess) {
            ActionResult.ok("CloseSession")
        } else {
            // A fresh command is built here only so the log entry can describe it.
            ctx.log("✗ Nikon CloseSession 失败 " + PtpStructuredLog.failure("CloseSession", NikonCommands.closeSession(), res))
            ActionResult.fail("CloseSession", res)
        }
    }
}
