/*
 * Classifies one event with PanasonicEventClassifier and keeps the result in classified. It logs
 * the result only when it is non-null and returns ok even for unrecognized events.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Panasonic 事件分类：把给定的 PTP 事件码与参数分类成 [VendorEvent]。
 */
class PanasonicCheckEventAction(
    private val eventCode: Int,
    private val params: IntArray
) : PtpAction("PanasonicCheckEventAction") {

    /** 最近一次执行得到的事件分类。 */
    var classified: VendorEvent? = null
        private set

    fun classify(): VendorEvent? = PanasonicEventClassifier.classify(eventCode, params)

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        classified = classify()
        // The mask matches the classifier's, so 0x0001C108 logs as c108.
        classified?.let { ctx.log("Panasonic 事件 0x${(eventCode and 0xFFFF).toString(16)} → ${it::class.simpleName}") }
        return ActionResult.ok(name)
    }
}
