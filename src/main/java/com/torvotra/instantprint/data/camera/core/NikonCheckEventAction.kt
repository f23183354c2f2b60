/*
 * Runs a Nikon event check, retrying once with the fallback command when the primary one fails,
 * then parses the returned data into events and the object handles drawn from them. Callers read
 * events, handles and usedFallback after execute; events and handles keep their previous values
 * when both commands fail.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Nikon 事件检查：先发 0x941C，失败时回退到 0x90C7。
 */
class NikonCheckEventAction : PtpAction("NikonCheckEventAction") {

    var usedFallback = false
        private set
    var events: List<NikonEvent> = emptyList()
        private set
    var handles: List<Int> = emptyList()
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        var cmd = NikonCommands.eventCheck()
        var res = ctx.sync.execute(cmd)
        if (!res.isSuccess) {
            ctx.log("Nikon 事件检查回退 0x90C7: " + PtpStructuredLog.failure(name, cmd, res))
            // Set before the fallback runs, so it stays true even if the fallback also fails, and
            // no code here ever resets it to false.
            usedFallback = true
            cmd = NikonCommands.eventCheckFallback()
            res = ctx.sync.execute(cmd)
        }
        if (!res.isSuccess) {
            ctx.log("✗ Nikon 事件检查失败 " + PtpStructuredLog.failure(name, cmd, res))
            return ActionResult.fail(name, res)
        }
        events = NikonEventParser.parse(res.data)
        handles = NikonEventParser.handles(events)
        if (events.isNotEmpty()) {
            ctx.log("Nikon 事件 ${events.size} 条: " + events.joinToString { "0x" + it.code.toString(16) })
        }
        return ActionResult.ok(name, res.data)
    }
}
