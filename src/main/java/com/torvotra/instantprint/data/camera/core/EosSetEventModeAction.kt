/*
 * Sends Canon SetEventMode once with the given mode, and skips it when device info is present but
 * does not list 0x9115. A null info means the command is still sent.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Canon 厂商 SetEventMode（0x9115）。
 *
 * 设备未声明 0x9115 时直接跳过。
 */
class EosSetEventModeAction(
    private val info: PtpDeviceInfo?,
    private val mode: Int,
) : PtpAction("EosSetEventModeAction") {

    var applied: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        if (info != null && !info.supportsOperation(0x9115)) {
            ctx.log("EosSetEventMode: 设备未声明 0x9115，跳过")
            return ActionResult.ok(name)
        }
        val cmd: PtpCommand = CanonCommands.setEventMode(mode)
        val r = ctx.sync.execute(cmd)
        // Stays false on the skip path, so callers can tell a skipped call from an applied one.
        applied = r.isSuccess
        if (r.isSuccess) return ActionResult.ok(name)
        ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, r)}")
        return ActionResult.fail(name, r)
    }
}
