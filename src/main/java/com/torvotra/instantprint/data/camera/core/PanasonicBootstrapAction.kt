/*
 * Logs each entry of the fixed StorageSlot.PANASONIC_LOCAL_SLOTS list as a hex storage id with its
 * availability. It never contacts the device and always returns ok.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Panasonic bootstrap：记录本地 [StorageSlot] 列表。
 */
class PanasonicBootstrapAction : PtpAction("PanasonicBootstrap") {

    /** Panasonic 本地 StorageSlot 列表。 */
    val localSlots: List<StorageSlot> = StorageSlot.PANASONIC_LOCAL_SLOTS

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        ctx.log("Panasonic 本地 StorageSlot: ${localSlots.joinToString {
            "0x" + it.storageId.toString(16) + " avail=" + it.isAvailable
        }}")
        return ActionResult.ok(name)
    }
}
