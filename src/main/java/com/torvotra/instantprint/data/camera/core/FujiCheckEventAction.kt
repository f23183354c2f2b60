/*
 * Wraps FujiEventClassifier for one event. execute stores the classification in classified, logs
 * it only when it is recognized, and returns ok even for unrecognized events.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Fuji 事件：对事件码与参数做语义分类并记录日志。
 */
class FujiCheckEventAction(
    private val eventCode: Int,
    private val params: IntArray,
) : PtpAction("FujiCheckEventAction") {

    /** 最近一次 execute 的分类结果。 */
    var classified: VendorEvent? = null
        private set

    /** 按事件码与参数分类为 [VendorEvent]，无法识别时为 null。 */
    fun classify(): VendorEvent? = FujiEventClassifier.classify(eventCode, params)

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // Each run overwrites the field, so an unrecognized event resets it to null.
        classified = classify()
        classified?.let { event ->
            ctx.log("Fuji 事件 0x${(eventCode and 0xFFFF).toString(16)} → ${event::class.simpleName}")
        }
        return ActionResult.ok(name)
    }
}
