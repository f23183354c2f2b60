/*
 * Reads the still-image save destination property and keeps the mapped result in lastDest. Raw
 * values 1, 2 and 3 map to PC_CAMERA, CAMERA_ONLY and PC_ONLY. A failed read or any other value
 * leaves UNKNOWN.
 */
package com.torvotra.instantprint.data.camera.core

class SonyStorageDestCheckAction : PtpAction("SonyStorageDestCheck") {
    var lastDest: SonyStorageDest = SonyStorageDest.UNKNOWN
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val result = ctx.sync.execute(SonyCommands.storageDestCheck())
        if (!result.isSuccess) {
            lastDest = SonyStorageDest.UNKNOWN
            return ActionResult.fail(name, result)
        }

        val rawDest = parseSonyPropCurrentValue(result.data, SonyPtpProperty.STILL_IMAGE_SAVE_DESTINATION)
        lastDest = when (rawDest) {
            1L -> SonyStorageDest.PC_CAMERA
            2L -> SonyStorageDest.CAMERA_ONLY
            3L -> SonyStorageDest.PC_ONLY
            else -> SonyStorageDest.UNKNOWN
        }
        // Negative raw values print as "?"; for example, raw 2 logs value=0x2 followed by
        // CAMERA_ONLY's label.
        val rawLabel = if (rawDest < 0) "?" else rawDest.toString(16)
        ctx.log("SonyStorageDestCheck: 0xD222 value=0x$rawLabel => ${lastDest.label}")
        return ActionResult.ok(name, result.data)
    }
}
