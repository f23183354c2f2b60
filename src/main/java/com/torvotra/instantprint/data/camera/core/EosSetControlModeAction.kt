/*
 * Optionally sends the Canon set-control-mode command. Checks run in order: the send flag off
 * skips, and a known device lacking the opcode skips. Otherwise the command runs and its result
 * maps to ok or fail.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * EOS_CMD_SetControlMode（可选）。
 *
 * 默认 **不发送**（[send] = false）；设备未声明本命令时直接跳过。
 */
class EosSetControlModeAction(
    private val info: PtpDeviceInfo?,
    private val send: Boolean = false,
    private val opcode: Int = 0x9117,
) : PtpAction("EosSetControlModeAction") {

    /**
     * This is set only on the send=false path and never cleared, so it shows that an ok came from
     * the default skip rather than from the device.
     */
    var skippedDueToFalsifiedSemantics: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        if (!send) {
            // 默认跳过：0x9117 的语义被证伪（实际等同 TransferComplete）
            skippedDueToFalsifiedSemantics = true
            ctx.log("EosSetControlMode: 语义被证伪（0x9117=TransferComplete），默认不发送")
            return ActionResult.ok(name)
        }
        if (info != null && !info.supportsOperation(opcode)) {
            ctx.log("EosSetControlMode: 设备未声明 0x${opcode.toString(16)}，跳过")
            return ActionResult.ok(name)
        }
        val cmd = CanonCommands.setControlMode(opcode)
        val result = ctx.sync.execute(cmd)
        return if (result.isSuccess) ActionResult.ok(name) else {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, result)}")
            ActionResult.fail(name, result)
        }
    }
}
