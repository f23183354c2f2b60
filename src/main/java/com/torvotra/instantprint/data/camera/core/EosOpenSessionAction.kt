/*
 * Opens the PTP session for Canon EOS by resetting the transaction counter and sending
 * OpenSession. It maps the response to an ActionResult named OpenSession, not the action's own
 * name, carrying the response data.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 打开 PTP 会话（Canon EOS 路径）：
 *
 *  - `resetTransactionId(1)`：发送前重置事务号。
 *  - 0x201E `SessionAlreadyOpen`：视为成功。
 *  - 其它非 OK：返回 `ActionResult.fail`。
 */
class EosOpenSessionAction : PtpAction(name = "EosOpenSession") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 先重置事务号，再发 OpenSession 命令本身
        ctx.sync.resetTransactionId(1)

        val cmd = CanonCommands.openSession()
        val r = ctx.sync.execute(cmd)
        // 0x201E is tested first, so it returns ok whatever isSuccess reports for that code.
        return when (r.responseCode) {
            0x201E -> {
                ctx.log("Eos OpenSession: 0x201E SessionAlreadyOpen，按会话已开继续初始化")
                ActionResult.ok("OpenSession", r.data)
            }
            else -> if (r.isSuccess) {
                ctx.log("✓ EosOpenSessionAction 完成")
                ActionResult.ok("OpenSession", r.data)
            } else {
                ActionResult.fail("OpenSession", r)
            }
        }
    }
}
