/*
 * Sends a Nikon capture through ctx.sync, first with NikonCommands.takePicture and then with
 * NikonCommands.takePictureFallback. Each is tried only when info is null or lists its opcode.
 * usedOpcode keeps the opcode of whichever command returned success. A rejected first command is
 * only logged before falling through, while a rejected second command becomes the returned
 * failure.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Nikon 拍照动作——双路径：
 *
 *  - **主路径**：`0x100E`（设备声明支持或无设备信息时尝试）。
 *  - **回退**：`0x9207`，主路径被拒或未声明时使用。
 */
class NikonTakePictureAction(
    private val info: PtpDeviceInfo?,
    private val storageId: Int = 0
) : PtpAction("NikonTakePictureAction") {

    /** 实际成功使用的 opcode（-1 = 未成功）。 */
    var usedOpcode: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 主路径：0x100E（无设备信息时也尝试）
        if (info == null || info.supportsOperation(0x100E)) {
            val cmd = NikonCommands.takePicture(storageId, 0)
            val r = ctx.sync.execute(cmd)
            // usedOpcode comes from cmd.opcode, so it records what the builder actually sent.
            if (r.isSuccess) { usedOpcode = cmd.opcode; return ActionResult.ok(name, r.data) }
            ctx.log("Nikon 拍照主命令被拒，回退 0x9207: ${PtpStructuredLog.failure(name, cmd, r)}")
        }
        // 回退：0x9207
        if (info == null || info.supportsOperation(0x9207)) {
            val cmd = NikonCommands.takePictureFallback(storageId, 0)
            val r = ctx.sync.execute(cmd)
            if (r.isSuccess) { usedOpcode = cmd.opcode; return ActionResult.ok(name, r.data) }
            ctx.log("✗ Nikon 拍照失败 ${PtpStructuredLog.failure(name, cmd, r)}")
            return ActionResult.fail(name, r)
        }
        // Reached when info is non-null, does not list 0x9207, and no success came from the 0x100E
        // path; usedOpcode then stays -1.
        return ActionResult(
            false, name,
            "0x100E 与 0x9207 均未被设备声明",
            UsbIoResultEnum.UNKNOWN
        )
    }
}
