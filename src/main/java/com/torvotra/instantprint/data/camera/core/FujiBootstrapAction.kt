/*
 * Sends the Fuji storage-destination command through gatedResultCommand with the device info. Its
 * return value is ignored, so this action always returns ok under its own name.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Fuji 的 bootstrap：best-effort 下发 SetStorageDestination，结果不影响本动作成功。
 */
class FujiBootstrapAction(private val info: PtpDeviceInfo?) : PtpAction("FujiBootstrap") {
    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        gatedResultCommand(
            ctx,
            info,
            "FujiSetStorageDestination",
            FujiCommands.setStorageDestination(),
        )
        return ActionResult.ok(name)
    }
}
