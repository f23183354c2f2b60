/*
 * Fetches a thumbnail for one object handle, trying the Nikon large-thumbnail command first and
 * falling back to the standard Level2 command. Device info decides whether the first step is
 * attempted, and with no info it is tried anyway. usedOpcode is set only when a step returns data.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Nikon 缩略图获取链：0x90C4（大缩略图）→ 0x100A（Level2 缩略图）。
 * 设备信息表明不支持 0x90C4 时直接走 0x100A。
 */
class NikonGetLargeThumbAction(
    private val handle: Int,
    private val info: PtpDeviceInfo?,
) : PtpAction("NikonGetLargeThumbAction") {

    /** 实际生效的命令码 */
    var usedOpcode: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 1) 大缩略图（0x90C4）
        val supportsGetThumb = info?.supportsOperation(0x90C4) ?: true
        if (supportsGetThumb) {
            val largeCmd = NikonCommands.getLargeThumb(handle)
            val large = ctx.sync.execute(largeCmd)
            // An empty payload counts as failure, so a success response without data still falls
            // through to 0x100A.
            if (large.isSuccess && large.data.isNotEmpty()) {
                usedOpcode = largeCmd.opcode
                return ActionResult.ok(name, large.data)
            }
            ctx.log(
                "Nikon 大缩略图 0x90C4 不可用（io=${large.io} resp=${large.responseCode?.let { "0x${it.toString(16)}" }}），回退 0x100A",
            )
        }

        // 2) Level2 缩略图 0x100A
        val l2Cmd = PtpCommands.retrieveLevel2(handle)
        val l2 = ctx.sync.execute(l2Cmd)
        if (l2.isSuccess && l2.data.isNotEmpty()) {
            usedOpcode = l2Cmd.opcode
            return ActionResult.ok(name, l2.data)
        }
        return ActionResult.fail(name, l2, "L2 缩略图取不到（0x90C4 与 0x100A 均失败）")
    }
}
