/*
 * Sends one keep-awake command through ctx.sync and maps success to ok. On failure it logs the
 * response code and IO status, then returns fail for the caller to weigh.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * EOS_CMD_KeepDeviceOn：让相机保持唤醒。
 *
 * 失败时只记录日志并返回 [ActionResult.fail]，由调用方决定是否忽略。
 */
class EosKeepDeviceOnAction : PtpAction("EosKeepDeviceOnAction") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd = CanonLiveViewCommands.keepDeviceOn()
        val r = ctx.sync.execute(cmd)

        return if (r.isSuccess) {
            ActionResult.ok(name)
        } else {
            ctx.log("佳能保活 KeepDeviceOn 未成功（resp=${r.responseCode.toHexOrDash()} io=${r.io}，忽略）")
            ActionResult.fail(name, r)
        }
    }
}
