/*
 * Sends a Nikon idle keep-alive by choosing an opcode from the device info:
 * ChangeApplicationMode(mode), or ChangeCameraMode(0) as the fallback. The outcome is exposed
 * through applied and usedOpcode.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 尼康空闲保活：
 *   - 设备声明 0x9435（或无设备信息）：发送 ChangeApplicationMode；
 *   - 未声明 0x9435 但声明 0x90C2：回退到厂商 NikonChangeCameraMode(0=PC)；
 *   - 两者皆未声明：跳过并返回 ok。
 */
class NikonChangeApplicationModeAction(
    private val info: PtpDeviceInfo?,
    private val mode: Int = 1,
) : PtpAction("NikonChangeApplicationModeAction") {

    /**
     * True only when the opcode that was sent succeeded.
     */
    var applied: Boolean = false
        private set

    /** 实际用到的 opcode（0x9435，或回退成功时的 0x90C2）；未设置时为 -1。 */
    var usedOpcode: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // A null info always takes the 0x9435 path.
        val shouldSend = info == null || info.supportsOperation(0x9435)
        if (!shouldSend) {
            if (info != null && !info.supportsOperation(0x90C2)) {
                // Both unadvertised — skip without escalating, treat as non-fatal.
                ctx.log("NikonChangeApplicationMode: 设备未声明 0x9435 且未声明 0x90C2，跳过空闲保活")
                // On this skip path applied stays false and usedOpcode stays -1, yet the result is
                // ok.
                return ActionResult.ok(name)
            }
            // Fallback: Nikon ChangeCameraMode(0) when ApplicationMode is not advertised.
            val cm = ctx.sync.execute(NikonCommands.changeCameraMode(0))
            if (cm.isSuccess) {
                usedOpcode = 0x90C2
                applied = true
                ctx.log("NikonChangeApplicationMode: 未声明 0x9435，回退 0x90C2(0=PC) 保活成功")
                return ActionResult.ok(name)
            }
            ctx.log(
                "NikonChangeApplicationMode: 0x9435 未声明，回退 0x90C2 失败 io=${cm.io} " +
                    "resp=${cm.responseCode?.let { "0x${it.toString(16)}" }}",
            )
            // The fallback failure leaves applied and usedOpcode unchanged.
            return ActionResult.fail(name, cm)
        }
        val cmd = NikonCommands.changeApplicationMode(mode)
        val result = ctx.sync.execute(cmd)
        applied = result.isSuccess
        // Set even when the command fails, so check applied rather than usedOpcode to know whether
        // it took effect.
        usedOpcode = 0x9435
        if (!result.isSuccess) {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, result)}")
            return ActionResult.fail(name, result)
        }
        return ActionResult.ok(name)
    }
}
