/*
 * Runs a fixed five-command handshake through ctx.sync and returns the first failed step's result
 * as soon as one fails. Step 3 repeats the device-info query and reads a little-endian u16 from
 * each reply until it equals 0x012C. Step 5's reply data becomes the successful result. execStep
 * wraps every command and logs failures in a structured form.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * 索尼五阶梯握手动作：
 *   1. setPcModeStep1
 *   2. setPcModeStep2
 *   3. 轮询 getSdioExtDeviceInfo 直到 version == 0x012C (300)，最多 100 次
 *   4. setPcMode3
 *   5. getSdioExtDeviceInfo（一次）
 *
 * 严格模式：五阶梯任一失败立即返回。
 */
class SonyFiveStepBootstrapAction : PtpAction("SonyFiveStepBootstrap") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        execStep(ctx, "Step1", SonyCommands.setPcModeStep1()).let { if (!it.success) return it }
        execStep(ctx, "Step2", SonyCommands.setPcModeStep2()).let { if (!it.success) return it }

        // 消息 3：轮询至 version == 0x012C
        val maxPolls = 100
        var pollCount = 0
        var version = -1
        // Allows at most 100 queries with a 50 ms pause after each non-matching reply, so the
        // waiting alone adds up to about 5 s before giving up.
        while (pollCount < maxPolls) {
            pollCount += 1
            val step3 = "Step3#$pollCount"
            val result = execStep(ctx, step3, SonyCommands.getSdioExtDeviceInfo())
            if (!result.success) return result
            version = readU16(result.data)
            ctx.log.invoke("  Step3 扩展信息 version=0x${version.toString(16)}")
            if (version == 0x012C) break
            delay(50L)
        }
        // Reached after 100 non-matching replies; version then holds the last reading, or -1 if
        // that reply was shorter than two bytes.
        if (version != 0x012C) {
            return ActionResult(false, "Step3", "version 未到 0x012C: 0x${version.toString(16)}", UsbIoResultEnum.UNKNOWN)
        }

        execStep(ctx, "Step4", SonyCommands.setPcMode3()).let { if (!it.success) return it }
        // A fixed 300 ms pause sits between Step 4 and the final query.
        delay(300L)

        val step5 = execStep(ctx, "Step5", SonyCommands.getSdioExtDeviceInfo())
        if (!step5.success) return step5
        ctx.log.invoke("  Step5 扩展信息 version=0x${readU16(step5.data).toString(16)}")
        ctx.log.invoke("✓ Sony 五步阶梯全部完成（严格模式）")
        return ActionResult.ok("FiveStep", step5.data)
    }

    private suspend fun execStep(ctx: PtpActionContext, stage: String, cmd: PtpCommand): ActionResult {
        val ptpResult = ctx.sync.execute(cmd)
        return if (ptpResult.isSuccess) {
            ActionResult.ok(stage, ptpResult.data)
        } else {
            ctx.log.invoke("✗ 五步阶梯失败 ${PtpStructuredLog.failure(stage, cmd, ptpResult)}")
            ActionResult.fail(stage, ptpResult)
        }
    }

    /**
     * Reads little-endian, so bytes 2C 01 give 0x012C; fewer than two bytes gives -1, which can
     * never match the target version.
     */
    private fun readU16(data: ByteArray): Int {
        if (data.size < 2) return -1
        return (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
    }
}
