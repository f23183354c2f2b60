/*
 * Sends the Sony check-event command, reads one device property from the reply, and stores it in
 * lastValue and hasNewObject, which callers read after execute returns.
 */
package com.torvotra.instantprint.data.camera.core

class SonyCheckEventAction(
    private val property: Int = 0xD215
) : PtpAction("SonyCheckEvent") {
    var lastValue: Int = -1
        private set
    var hasNewObject: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd = SonyCommands.checkEvent()
        val result = ctx.sync.execute(cmd)
        if (!result.isSuccess) {
            // A failed poll resets both fields so results from an earlier poll are not reused.
            lastValue = -1
            hasNewObject = false
            return ActionResult.fail(name, result)
        }

        val parsedValue = parseSonyPropCurrentValue(result.data, property)

        // Out-of-range or negative parses become -1.
        lastValue = parsedValue.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: -1
        // Needs bit 0x8000 set: 0x8001 gives true, 0x0001 gives false.
        hasNewObject = lastValue > 0 && (lastValue and NEW_OBJECT_THRESHOLD) != 0
        if (parsedValue < 0) {
            ctx.log(
                "Sony 属性 0x${property.toString(16)} 结构化+魔数扫描均失败" +
                    "（payload=${result.data.size}B），本轮回退事件触发"
            )
        }
        return ActionResult.ok(name, result.data)
    }

    companion object {
        const val NEW_OBJECT_THRESHOLD = 0x8000
    }
}
