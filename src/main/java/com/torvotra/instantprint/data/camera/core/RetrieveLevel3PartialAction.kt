/*
 * Requests one byte range of an original image and records the first response parameter in
 * resolvedStatus before checking the payload.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * L3 分块取图: 取 [offset, offset+length) 段。
 *
 * 成功时结果为本段字节; [resolvedStatus] 为设备响应的首个参数。
 */
class RetrieveLevel3PartialAction(
    private val handle: Int,
    private val offset: Int,
    private val length: Int,
) : PtpAction("RetrieveLevel3PartialAction") {

    /** 设备响应的首个参数, 无参数时为 -1。 */
    var resolvedStatus: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val res = ctx.sync.execute(PtpCommands.retrieveLevel3Partial(handle, offset, length))
        if (!res.isSuccess) {
            return ActionResult.fail(name, res)
        }
        // Set only after a successful response, so a failed call leaves the earlier value or -1.
        resolvedStatus = res.responseParams.firstOrNull() ?: -1
        // A zero-length request may return no data and still succeed.
        if (res.data.isEmpty() && length > 0) {
            return ActionResult.fail(name, res, "L3 分片无数据 offset=$offset len=$length")
        }
        return ActionResult.ok(name, res.data)
    }
}
