/*
 * Sends 0x9152 Terminate_ViewFinder once and logs how it went, returning ok in every case so that
 * stopping the live view never fails.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * EOS 取景关闭 Action。
 *
 * 发送 0x9152 Terminate_ViewFinder；不支持、链路已断或其他失败都只记日志，
 * OFF **绝不返回 Fail**。
 */
class EosStopLiveViewAction : PtpAction("EosStopLiveViewAction") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // ── 0x9152 Terminate_ViewFinder
        val cmd = CanonLiveViewCommands.terminateViewfinder()
        val result = ctx.sync.execute(cmd)

        // The order of the checks only picks the log text: success first, then 0x2005, then a
        // fatal link, then anything else.
        when {
            result.isSuccess ->
                ctx.log("✓ 佳能取景已关闭（0x9152）")

            result.responseCode == 0x2005 ->
                ctx.log("佳能 0x9152 不支持（该机型无此口径），取景随会话关闭一并结束")

            result.io.isFatal() ->
                ctx.log("佳能关闭取景时链路已断 io=${result.io}（忽略）")

            else ->
                ctx.log("佳能关闭取景未成功（resp=${toHexOrDash(result.responseCode)} io=${result.io}，忽略）")
        }

        // ── 不返回 Fail；无论关闭是否成功都 Ok
        return ActionResult.ok(name)
    }
}
