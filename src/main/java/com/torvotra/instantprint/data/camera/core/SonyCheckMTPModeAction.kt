/*
 * Asks the camera for its USB connection mode; on success it returns the reply data, otherwise it
 * logs a structured failure and returns a failed result.
 */
package com.torvotra.instantprint.data.camera.core

class SonyCheckMTPModeAction : PtpAction("SonyCheckMTPModeAction") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd = SonyCommands.requestUsbConnectionMode()
        val result = ctx.sync.execute(cmd)
        if (result.isSuccess) {
            return ActionResult.ok(name, result.data)
        }
        ctx.log(PtpStructuredLog.failure(name, cmd, result))
        return ActionResult.fail(name, result)
    }
}
