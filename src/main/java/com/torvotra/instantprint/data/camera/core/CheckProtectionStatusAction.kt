/*
 * Reads one object's protection flag with a GetObjectPropValue request, using the Sony property
 * code when the sony flag is set. After a successful execute, lastProtection is true if the 16-bit
 * value read is nonzero. A failed read returns a fail result and leaves the previous value in
 * place.
 */
package com.torvotra.instantprint.data.camera.core

class CheckProtectionStatusAction(
    private val handle: Int,
    private val sony: Boolean = false,
) : PtpAction("CheckProtectionStatusAction") {

    var lastProtection: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 索尼与其他机型的保护状态属性码不同
        val prop = if (sony) 0xDC89 else 0xDC03
        val result = ctx.sync.execute(PtpCommands.getObjectPropValue(handle, prop))
        if (!result.isSuccess) return ActionResult.fail(name, result)

        lastProtection = readU16(result.data) != 0
        return ActionResult.ok(name, result.data)
    }
}
