/*
 * Tries Canon SetPCMode with each entry of modes in order, stops at the first accepted one and
 * records it in appliedMode. It skips everything when info is present without 0x9114.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Canon 厂商 SetPCMode（0x9114）。
 *
 * 按顺序尝试 [modes] 中的各模式，首个成功即停止并记入 [appliedMode]；被拒则回退下一档。
 * 设备未声明 0x9114 时直接跳过。
 */
class EosSetPcModeAction(
    private val info: PtpDeviceInfo?,
    private val modes: IntArray,
) : PtpAction("EosSetPcModeAction") {

    /**
     * -1 remains when the action was skipped, modes was empty or every mode was refused.
     */
    var appliedMode: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        if (info != null && !info.supportsOperation(0x9114)) {
            ctx.log("EosSetPcMode: 设备未声明 0x9114，跳过")
            return ActionResult.ok(name)
        }
        // With modes [a, b], a refused a leads to sending b, and if both are refused the result is
        // still ok.
        for (mode in modes) {
            val cmd: PtpCommand = CanonCommands.setPcMode(mode)
            val r = ctx.sync.execute(cmd)
            if (r.isSuccess) {
                appliedMode = mode
                ctx.log("✓ ${PtpStructuredLog.success("SetPcMode(0x${mode.toString(16)})", cmd)}")
                return ActionResult.ok(name)
            }
            ctx.log("EosSetPcMode 0x${mode.toString(16)} 被拒，回退下一档: ${PtpStructuredLog.failure(name, cmd, r)}")
        }
        // 全部被拒时也不返回失败
        return ActionResult.ok(name)
    }
}
