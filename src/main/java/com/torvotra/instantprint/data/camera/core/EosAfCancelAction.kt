/*
 * The result is always ok, whatever the device answers. A fatal I/O error on AfCancel suppresses
 * both the log line and the half-press release. A 0x2005 response is ignored without logging.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Canon AfCancel（0x9160），随后发半按释放。
 * 失败（致命除外）仅记入日志，不影响结果。
 */
class EosAfCancelAction : PtpAction("EosAfCancelAction") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val r = ctx.sync.execute(CanonLiveViewCommands.afCancel())
        if (!r.isSuccess && !r.io.isFatal && r.responseCode != 0x2005)
            ctx.log("佳能 AfCancel(0x9160) 未成功（resp=${r.responseCode.toHexOrDash()}，忽略）")
        // 非致命时再发半按释放，其结果不检查
        if (!r.io.isFatal) ctx.sync.execute(CanonLiveViewCommands.remoteReleaseHalfOff())
        return ActionResult.ok(name)
    }
}
