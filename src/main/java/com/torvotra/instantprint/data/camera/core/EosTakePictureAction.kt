/*
 * Drives one Canon EOS capture through ctx.sync: the primary take command, then the shutter
 * release command, and the remote release fallback if the primary is not declared or is rejected.
 * A null info counts as declaring every opcode, so every command is attempted. usedOpcode is set
 * only when a capture command succeeds, so callers should read it after execute returns.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Canon EOS 拍照动作：先试主命令 `0x9128`（[CanonCommands.takePictureOn]），成功后 best-effort
 * 发 `0x9129`（[CanonCommands.takePictureOff]）松开快门；主命令未声明或被拒时回退
 * `0x910F`（[CanonCommands.remoteRelease]）。
 */
class EosTakePictureAction(
    private val info: PtpDeviceInfo?,
) : PtpAction("EosTakePictureAction") {

    /**
     * 最后一次成功下发的拍照 opcode（0x9128 或 0x910F），-1 表示尚未成功。
     */
    var usedOpcode: Int = -1
        /**
         * Only a successful capture writes this field. A failed run keeps the value from an
         * earlier success, so -1 means no run has ever succeeded.
         */
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 未拿到设备信息时视为支持
        val supported = info?.supportsOperation(0x9128) ?: true
        // When 0x9128 is not declared, control goes straight to the fallback check without logging
        // a rejection.
        if (supported) {
            val take = CanonCommands.takePictureOn()
            val onResult = ctx.sync.execute(take)
            if (onResult.isSuccess) {
                // This is recorded before the release command, so a failed 0x9129 does not undo it
                // or change the ok result.
                usedOpcode = take.opcode
                val offSupported =
                    info?.supportsOperation(0x9129) ?: true
                if (offSupported) {
                    val off = CanonCommands.takePictureOff()
                    val offResult = ctx.sync.execute(off)
                    if (!offResult.isSuccess) {
                        ctx.log.invoke(
                            "Eos 快门松开 0x9129 失败（best-effort）: " +
                                PtpStructuredLog.failure(name, off, offResult),
                        )
                    }
                }
                // The success line is logged after the release attempt, so any 0x9129 failure
                // appears first in the log.
                ctx.log.invoke("✓ " + PtpStructuredLog.success("TakePictureOn", take))
                return ActionResult.ok(name)
            }
            ctx.log.invoke(
                "Eos 拍照主命令 0x9128 被拒，回退 0x910F: " +
                    PtpStructuredLog.failure(name, take, onResult),
            )
        }
        // This is reached both when 0x9128 is undeclared and when it was sent and rejected.
        val fallbackSupported =
            info?.supportsOperation(0x910F) ?: true
        if (!fallbackSupported) {
            // No command is sent on this path, which is why the result carries UNKNOWN instead of
            // a device response.
            return ActionResult(
                false,
                name,
                "0x9128 与 0x910F 均未被设备声明",
                UsbIoResultEnum.UNKNOWN
            )
        }
        val remote = CanonCommands.remoteRelease()
        val remoteResult = ctx.sync.execute(remote)
        if (remoteResult.isSuccess) {
            usedOpcode = remote.opcode
            ctx.log.invoke("✓ " + PtpStructuredLog.success("RemoteRelease", remote))
            return ActionResult.ok(name)
        }
        ctx.log.invoke("✗ Eos 拍照失败 " + PtpStructuredLog.failure(name, remote, remoteResult))
        // The failure carries only the fallback's result; a rejected 0x9128 shows up only in the
        // earlier log line.
        return ActionResult.fail(name, remoteResult)
    }
}
