/*
 * Requests the full original image bytes for one handle through ctx.sync; a failed response or an
 * empty payload yields a failure naming the io value.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 取拍 L3: 取原图字节。
 */
class RetrieveLevel3Action(private val handle: Int) : PtpAction("RetrieveLevel3Action") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val res = ctx.sync.execute(PtpCommands.retrieveLevel3(handle))
        if (!res.isSuccess || res.data.isEmpty()) {
            return ActionResult.fail(name, res, "L3 原图取不到 io=${res.io}")
        }
        return ActionResult.ok(name, res.data)
    }
}
