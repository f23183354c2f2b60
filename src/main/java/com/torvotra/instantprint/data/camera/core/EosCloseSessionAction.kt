/*
 * Sends Canon CloseSession over the synchronous channel and logs a structured entry when it fails.
 */
package com.torvotra.instantprint.data.camera.core

/** Eos: `CloseSession`。 */
class EosCloseSessionAction : PtpAction("EosCloseSession") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd = CanonCommands.closeSession()
        val result = ctx.sync.execute(cmd)
        // Both results carry the fixed name "CloseSession" rather than the action's own name.
        if (result.isSuccess) return ActionResult.ok("CloseSession")
        ctx.log("✗ Eos CloseSession 失败 ${PtpStructuredLog.failure("CloseSession", CanonCommands.closeSession(), result)}")
        return ActionResult.fail("CloseSession", result)
    }
}
