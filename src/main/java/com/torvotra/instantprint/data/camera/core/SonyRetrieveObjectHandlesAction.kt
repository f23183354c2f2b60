/*
 * Lists the object handles on one storage. A non-null storageId is used as given (default -1).
 * When it is null, the storage ids are queried first and the first one is used. Read handles and
 * resolvedStorageId after execute; each failing return clears handles to empty.
 */
package com.torvotra.instantprint.data.camera.core

class SonyRetrieveObjectHandlesAction(
    private val storageId: Int? = -1,
    private val format: Int = 0,
) : PtpAction("SonyRetrieveObjectHandles") {
    var handles: List<Int> = emptyList()
        private set
    /**
     * Starts as the given id, or 0 when null, and changes only when the id is looked up.
     */
    var resolvedStorageId: Int = storageId ?: 0
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val effectiveStorageId = storageId ?: run {
            val storageResult = ctx.sync.execute(PtpCommands.getStorageIds())
            if (!storageResult.isSuccess) {
                handles = emptyList()
                return ActionResult.fail("$name/GetStorageIds", storageResult)
            }
            val allStorageIds = parseSonyPtpU32Array(storageResult.data)
            if (allStorageIds.isEmpty()) {
                handles = emptyList()
                // The command itself succeeded, so an empty list fails with response OK.
                return ActionResult(false, "$name/GetStorageIds", "storage ids 为空", UsbIoResultEnum.OK)
            }
            allStorageIds.first().also { resolvedStorageId = it }.also {
                ctx.log("Sony 存储枚举: ${allStorageIds.size} 个，取首个 storageId=0x${it.toUInt().toString(16)}")
            }
        }
        val result = ctx.sync.execute(PtpCommands.getObjectHandles(effectiveStorageId, format, 0))
        if (!result.isSuccess) {
            handles = emptyList()
            return ActionResult.fail(name, result)
        }
        handles = parseSonyPtpU32Array(result.data)
        return ActionResult.ok(name, result.data)
    }
}
