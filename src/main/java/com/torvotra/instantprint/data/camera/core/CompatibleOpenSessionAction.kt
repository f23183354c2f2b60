/*
 * Opens PTP session 1 with operation 0x1002. If device info is given and does not list 0x1002, it
 * returns a failure without contacting the device and sets unsupported so the caller can fall
 * back. Otherwise it restarts transaction numbering at 1 and sends a single request with no retry
 * and a 1200 ms timeout. Both a normal success and response 0x201E are reported as ok. Callers can
 * check dispatched to learn whether a request actually reached the device.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 兼容 OpenSession：
 *
 * 设备回 0x201E（会话已开）时直接沿用，不再发 Close+重开。
 */
class CompatibleOpenSessionAction(
    private val info: PtpDeviceInfo? = null,
) : PtpAction("CompatibleOpenSession") {

    var unsupported: Boolean = false
        private set

    /** 是否真的向设备发出了 0x1002。 */
    var dispatched: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        if (info != null && !info.supportsOperation(0x1002)) {
            unsupported = true
            ctx.log("CompatibleOpenSession: 设备未声明 0x1002（PTP 不可用），交由上层兼容兜底")
            return ActionResult(
                success = false,
                stage = name,
                error = "设备未声明 0x1002（PTP 不可用）",
                io = UsbIoResultEnum.NO_DATA,
            )
        }

        ctx.sync.resetTransactionId(1)
        // This is set before the request, so it stays true even when the call fails.
        dispatched = true
        val result = ctx.sync.execute(
            PtpCommand(
                name = "CompatibleOpenSession",
                opCode = 0x1002,
                params = intArrayOf(1),
                retryType = ActionRetryType.DONT_RETRY,
                timeoutMs = 1200,
            ),
        )

        // 0x201E = 会话已开：直接沿用，按成功返回
        if (result.responseCode != null &&
            result.responseCode == 0x201E
        ) {
            ctx.log(
                "CompatibleOpenSession: 0x201E 会话已开 ⇒ 直接沿用（对齐喵图 0x2001/0x201E 同出口，" +
                    "不再 CloseSession+重开）",
            )
            return ActionResult.ok(name, result.data)
        }

        if (!result.isSuccess) {
            ctx.log(PtpStructuredLog.failure(name, result.command, result))
            return ActionResult.fail(name, result)
        }
        ctx.log(PtpStructuredLog.success(name, result.command))
        return ActionResult.ok(name, result.data)
    }
}
