/*
 * Runs a Canon event check and exposes the parsed events and object handles through read-only
 * properties that the caller reads after execute. When device info is present and does not declare
 * 0x9116, it sends the 0x9013 fallback instead. If 0x9013 is not declared either, it returns
 * success without sending anything. The flags record which path ran.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * **0x9116 `CheckEvent`**；设备未声明 0x9116 但声明 0x9013 时改用兜底命令，两者都未声明则降级为标准轮询。
 */
class EosCheckEventAction(
    private val info: PtpDeviceInfo?,
    private val timeoutMs: Int = 6_000,
) : PtpAction("EosCheckEventAction") {

    /**
     * Events and handles are replaced only after a successful reply is parsed. On failure or the
     * polling path they keep their earlier values, which are empty on a fresh instance.
     */
    var events: List<CanonEvent> = emptyList()
        private set
    var handles: List<Int> = emptyList()
        private set
    var usedFallback: Boolean = false
        private set
    var degradedToPolling: Boolean = false
        private set
    /**
     * Set before the command runs, so it is true even when that command fails. It stays false only
     * on the polling path.
     */
    var issued: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // Null info skips the capability check, so the primary command is always attempted.
        if (info != null && !info.supportsOperation(0x9116)) {
            degradedToPolling = true
            if (!info.supportsOperation(0x9013)) {
                ctx.log("Eos 事件检查: 设备未声明 0x9116，降级为标准轮询")
                return ActionResult.ok(name)
            }
            usedFallback = true
            issued = true
            val cmd = CanonCommands.checkEventFallback()
            val result = ctx.sync.execute(cmd)
            // A failed fallback is logged and reported as a failure, like the primary command.
            if (!result.isSuccess) {
                ctx.log("✗ Eos 事件检查失败 ${PtpStructuredLog.failure(name, cmd, result)}")
                return ActionResult.fail(name, result)
            }
            events = CanonEventParser.parse(result.data)
            handles = CanonEventParser.handles(events)
            return ActionResult.ok(name)
        }
        issued = true
        val cmd = CanonCommands.checkEvent(timeoutMs)
        val result = ctx.sync.execute(cmd)
        if (!result.isSuccess) {
            ctx.log("✗ Eos 事件检查失败 ${PtpStructuredLog.failure(name, cmd, result)}")
            return ActionResult.fail(name, result)
        }
        // Event codes the parser does not handle go to the callback and are logged with the code
        // in hex and their size.
        events = CanonEventParser.parse(result.data) { code, size ->
            ctx.log("Eos 未处理事件: 0x${code.toString(16)} size=$size")
        }
        handles = CanonEventParser.handles(events)
        if (events.isNotEmpty()) {
            ctx.log("Eos 事件 ${events.size} 条: ${events.joinToString { it::class.simpleName ?: "?" }}")
        }
        // Only the primary path attaches the raw reply data to the result; the fallback path
        // returns success without data.
        return ActionResult.ok(name, result.data)
    }
}
