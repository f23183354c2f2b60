/*
 * Wraps one Canon lens-drive PTP command built from params and opcode, runs it through ctx.sync,
 * and stores the outcome in applied for callers to read after execute.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 发送 EOS_CMD_DRIVE_LENS。
 *
 * 设备未声明该 opcode 时跳过并返回成功；命令失败时记录日志并返回 [ActionResult.fail]。
 * [applied] 表示命令是否执行成功。
 */
class EosDriveLensAction(
    private val info: PtpDeviceInfo?,
    private val params: IntArray,
    private val opcode: Int = 0x9202,
) : PtpAction("EosDriveLensAction") {

    /**
     * The skip path does not reset this, so after a skip it keeps its earlier value, which is
     * false on a new instance.
     */
    var applied: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // A null info gives no operation list to check, so the command is sent anyway.
        if (info != null && !info.supportsOperation(opcode)) {
            ctx.log("EosDriveLens: 设备未声明 0x${opcode.toString(16)}，跳过")
            return ActionResult.ok(name)
        }
        val cmd = CanonCommands.driveLens(params, opcode)
        val result = ctx.sync.execute(cmd)
        applied = result.isSuccess
        return if (result.isSuccess) {
            ActionResult.ok(name)
        } else {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, result)}")
            ActionResult.fail(name, result)
        }
    }
}
