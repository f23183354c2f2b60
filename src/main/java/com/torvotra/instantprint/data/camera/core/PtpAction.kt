package com.torvotra.instantprint.data.camera.core

/**
 * 一个 PTP 动作：按名称记录，在 [PtpActionContext] 上执行并给出 [ActionResult]。
 */
abstract class PtpAction(val name: String) {
    abstract suspend fun execute(ctx: PtpActionContext): ActionResult
}
