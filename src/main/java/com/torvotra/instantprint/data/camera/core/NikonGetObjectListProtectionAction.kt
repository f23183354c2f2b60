/*
 * Queries protection for one object handle; on success protected takes the first response
 * parameter, and on failure it keeps its previous value.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 【Nikon】查询 ObjectList 的保护状态，写入 [protected]。
 */
class NikonGetObjectListProtectionAction(
    private val handle: Int
) : PtpAction(name = "NikonGetObjectListProtectionAction") {

    /** 是否处于保护状态，执行成功后有效。 */
    var `protected`: Boolean = false
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd = NikonCommands.getObjectListProtection(handle)
        val r = ctx.sync.execute(cmd)
        if (!r.isSuccess) {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, r)}")
            return ActionResult.fail(name, r)
        }
        // A missing parameter counts as 0, so an empty response yields false instead of throwing.
        `protected` = (r.responseParams.firstOrNull() ?: 0) != 0
        return ActionResult.ok(name)
    }
}
