/*
 * Sends one Canon set-property write and maps the result to an ActionResult. A refused write
 * counts as ok when its response code is in the tolerable set and it is not a transport failure;
 * callers read tolerated after execute to tell that case from a real success.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Canon 厂商写属性（SetDevicePropValue），`data` 为已打包好的属性值字节数组。
 *
 * 策略：
 *   * 成功 → 正常返回（携带响应数据）。
 *   * 非成功且不是传输层错（transportFailure=false）且错误码落在 [TOLERABLE_PROPERTY_CODES]
 *     → 记为容忍（[tolerated]），返回成功，不阻断连接；
 *     → 其余失败（含传输层问题）仍返回失败。
 */
class EosSetDevicePropValueAction(
    private val propCode: Int,
    private val data: ByteArray,
    private val nonFatalPropertyErrors: Boolean = true
) : PtpAction("EosSetDevicePropValueAction") {

    /**
     * Stays false after a real success and is set true only on the tolerated path. It is never
     * reset, so a reused instance keeps it true.
     */
    var tolerated: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd: PtpCommand = CanonCommands.setDevicePropValue(propCode, data)
        val r: PtpResult = ctx.sync.execute(cmd)
        if (r.isSuccess) return ActionResult.ok(name, r.data)

        if (nonFatalPropertyErrors &&
            !r.isTransportFailure &&  // 断连/传输层问题不可被吞掉
            isTolerablePropertyError(r.responseCode)
        ) {
            tolerated = true
            ctx.log(
                "Eos 写属性被拒但容忍（不阻断连接）: " +
                    PtpStructuredLog.failure(name, cmd, r),
            )
            // Unlike the success path, this result carries no response data.
            return ActionResult.ok(name)
        }
        ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, r)}")
        return ActionResult.fail(name, r)
    }

    companion object {
        // 可容忍的写属性错误码
        val TOLERABLE_PROPERTY_CODES: Set<Int> = setOf(
            0x200A, 0x200D, 0x200E, 0x201C
        )

        /** 是否为容忍型属性错误码 */
        fun isTolerablePropertyError(code: Int?): Boolean =
            code != null && code in TOLERABLE_PROPERTY_CODES
    }
}
