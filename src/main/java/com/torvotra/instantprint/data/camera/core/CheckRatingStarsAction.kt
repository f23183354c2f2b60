/*
 * Reads one object's rating property (0xDC8A) with GetObjectPropValue and stores the 16-bit value
 * in lastRating. lastRating stays at -1 until a read succeeds.
 */
package com.torvotra.instantprint.data.camera.core

class CheckRatingStarsAction(private val handle: Int) : PtpAction("CheckRatingStarsAction") {

    var lastRating: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 评级星数属性
        val result = ctx.sync.execute(PtpCommands.getObjectPropValue(handle, 0xDC8A))
        if (!result.isSuccess) return ActionResult.fail(name, result)

        lastRating = readU16(result.data)
        return ActionResult.ok(name, result.data)
    }
}
