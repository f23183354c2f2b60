/*
 * Requests the thumbnail for one handle through ctx.sync and returns its bytes, or a logged
 * failure.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 取拍 L2: 取缩略图。
 * 取不到时返回失败并记录日志, 由上层本地兜底 (或由 L3 生成)。
 */
class RetrieveLevel2Action(private val handle: Int) : PtpAction("RetrieveLevel2Action") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val res = ctx.sync.execute(PtpCommands.retrieveLevel2(handle))
        // An empty payload counts as failure even when the response succeeded, so callers never
        // get a zero-length thumbnail.
        if (!res.isSuccess || res.data.isEmpty()) {
            ctx.log("L2 缩略图取不到 io=${res.io} resp=${res.responseCode?.let { "0x" + it.toString(16) }}，交由上层本地兜底")
            return ActionResult.fail(name, res, "L2 缩略图取不到（稍后重试，或由 L3 本地生成）")
        }
        return ActionResult.ok(name, res.data)
    }
}
