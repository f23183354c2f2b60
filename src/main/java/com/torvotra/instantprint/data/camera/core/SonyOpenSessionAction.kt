/*
 * Opens a PTP session, resetting the transaction id to 1 and using session id 1. On response
 * 0x201E it sends CloseSession, waits 500 ms, resets the id and retries once. A second 0x201E
 * throws SonySessionAlreadyOpenedException instead of returning a failed result, so callers have
 * to catch it separately. Any other non-success response becomes ActionResult.fail.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

class SonyOpenSessionAction : PtpAction("SonyOpenSession") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        ctx.sync.resetTransactionId(1)
        var result = ctx.sync.execute(
            PtpCommand(
                "OpenSession",
                SonyPtpOperation.OPEN_SESSION,
                intArrayOf(1),
                retryType = ActionRetryType.DONT_RETRY,
                timeoutMs = 2000,
            )
        )
        // 0x201E SessionAlreadyOpen：先 CloseSession，等待后重开一次
        if (result.responseCode == 0x201E) {
            ctx.log("OpenSession: 0x201E SessionAlreadyOpen，CloseSession 后重开")
            // The CloseSession result is ignored; only the retried OpenSession response decides
            // the outcome.
            ctx.sync.execute(
                PtpCommand(
                    "CloseSession",
                    SonyPtpOperation.CLOSE_SESSION,
                    retryType = ActionRetryType.DONT_RETRY,
                )
            )
            delay(500L)
            // CloseSession used up a transaction id, so the counter is reset and the retry starts
            // at 1 like the first attempt.
            ctx.sync.resetTransactionId(1)
            result = ctx.sync.execute(
                PtpCommand(
                    "OpenSessionRetry",
                    SonyPtpOperation.OPEN_SESSION,
                    intArrayOf(1),
                    retryType = ActionRetryType.DONT_RETRY,
                    timeoutMs = 2000,
                )
            )
            if (result.responseCode == 0x201E) {
                ctx.log("OpenSession: 重开后仍 0x201E，抛 SonySessionAlreadyOpenedException")
                throw SonySessionAlreadyOpenedException("Sony 会话仍被占用（0x201E），CloseSession+重开未能释放")
            }
        }
        if (!result.isSuccess) return ActionResult.fail("OpenSession", result)
        ctx.log("✓ SonyOpenSessionAction 完成")
        return ActionResult.ok("OpenSession", result.data)
    }
}
