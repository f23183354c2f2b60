/*
 * Sends the Fuji storage-destination command with a two-byte payload that defaults to 01 00. It
 * returns OK whether the command was skipped, applied or failed; only the applied flag reflects
 * the device's answer.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Fuji 保存目的地设置；设备未声明对应操作时跳过，失败不阻断后续流程。
 */
class FujiSetStorageDestinationAction(
    private val info: PtpDeviceInfo?,
    private val data: ByteArray = byteArrayOf(0x01, 0x00),
) : PtpAction("FujiSetStorageDestinationAction") {

    /** 是否成功下发（失败不影响后续流程，只影响日志）。 */
    var applied: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val command = FujiCommands.setStorageDestination(data)
        // Support is checked against the command's own opcode, so a null device info sends the
        // command unconditionally.
        if (info != null && !info.supportsOperation(command.opcode)) {
            ctx.log("FujiSetStorageDestination: 设备未声明 0x1016，跳过")
            return ActionResult.ok(name)
        }
        val result = ctx.sync.execute(command)
        applied = result.isSuccess
        if (result.isSuccess) {
            ctx.log("✓ ${PtpStructuredLog.success(name, command)}")
        } else {
            // best-effort，不阻断连接。
            ctx.log("Fuji 保存目的地设置失败（best-effort，不阻断连接）: ${PtpStructuredLog.failure(name, command, result)}")
        }
        return ActionResult.ok(name)
    }
}
