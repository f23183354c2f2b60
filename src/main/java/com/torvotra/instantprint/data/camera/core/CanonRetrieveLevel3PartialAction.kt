/*
 * Requests one byte range of an object with Canon's 0x9107 command through the context's
 * synchronous executor. The received bytes are returned as the action's success payload.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Level 3 用的分片拉取：按 `(handle, offset, length)` 发佳能 `0x9107 GetPartialObject` 取一段数据。
 */
class CanonRetrieveLevel3PartialAction(
    private val handle: Int,
    private val offset: Int,
    private val length: Int
) : PtpAction("CanonRetrieveLevel3PartialAction") {

    /** 响应的首个参数；无响应参数时为 -1。 */
    var resolvedStatus: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val sync = ctx.sync
        val command = PtpCommands.canonGetPartialObject(handle, offset, length)
        val xfer = sync.execute(command)
        if (!xfer.isSuccess) return ActionResult.fail(name, xfer)
        // This is set only after a successful transfer, so a failure leaves the previous value.
        resolvedStatus = xfer.responseParams.firstOrNull() ?: -1
        // Empty data counts as a failure only when bytes were requested; length 0 succeeds with an
        // empty array.
        if (xfer.data.isEmpty() && length > 0) {
            return ActionResult.fail(name, xfer, "佳能 0x9107 分片无数据 offset=$offset len=$length")
        }
        return ActionResult.ok(name, xfer.data)
    }
}
