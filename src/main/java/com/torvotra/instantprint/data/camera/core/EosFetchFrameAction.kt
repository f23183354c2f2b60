/*
 * Pulls one live-view frame per execute call. It clears the per-frame outputs, sends the
 * viewfinder-data command through ctx.sync and records the response code and payload size. It then
 * sorts the result into no frame yet, failure, or a decoded JPEG. Callers read jpeg, pending,
 * responseCode and rawBytes after each call, and summary() renders them for logging.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 单次远程取景拉帧（GetViewFinderData），把返回字节剥为 JPEG 并回填响应码。
 *
 *  - `0xA102` / `0x2019` 或空载荷：暂无帧，返回 `ok` 并置 [pending]。
 *  - USB 致命故障 → `fail("USB 链路失效")`。
 *  - 数据非空但无法解出 JPEG → `fail`。
 *  - 其它失败透传为 [ActionResult.fail]。
 */
class EosFetchFrameAction : PtpAction("EosFetchFrameAction") {

    /** 成功路径：解出的 JPEG；否则为 `null`。 */
    var jpeg: ByteArray? = null
        private set

    /** 本次拉帧暂无帧可取，调用方应稍后重试。 */
    var pending: Boolean = false
        private set

    /** 最近一次 PTP 响应码。 */
    var responseCode: Int? = null
        private set

    /** 调试用：本帧响应总字节数。 */
    var rawBytes: Int = 0
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 复位 per-frame 输出字段，避免残值污染。
        jpeg = null
        pending = false

        val cmd = CanonLiveViewCommands.getViewFinderData()
        val r = ctx.sync.execute(cmd)
        // These are recorded before any branch, so summary() reflects the latest response even
        // when the call fails.
        responseCode = r.responseCode
        rawBytes = r.data.size

        // This is checked before the response-code tests, so a fatal link error reports failure
        // whatever the code is.
        if (r.io.isFatal) {
            return ActionResult.fail(name, r, "取景帧失败：USB 链路失效")
        }
        // 0xA102 / 0x2019：取景器暂无帧，不当作故障。
        if (r.responseCode == 0xA102 || r.responseCode == 0x2019) {
            pending = true
            return ActionResult.ok(name)
        }

        // Empty data counts as pending only after a successful response, so a failed response with
        // no data fails here.
        if (!r.isSuccess) return ActionResult.fail(name, r)
        if (r.data.isEmpty()) {
            pending = true
            return ActionResult.ok(name)
        }

        val frame = CanonViewfinderDecoder.extractJpeg(r.data)
            ?: return ActionResult.fail(name, r, "取景载荷无法解出 JPEG（${r.data.size}B）")
        jpeg = frame
        return ActionResult.ok(name, frame)
    }

    fun summary(): String {
        return "frame raw=${rawBytes}B jpeg=${jpeg?.size ?: 0}B resp=${responseCode.toHexOrDash()} pending=$pending"
    }
}
