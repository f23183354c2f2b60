package com.torvotra.instantprint.data.camera.core.request

/**
 * 取图请求优先级。
 *
 * 越靠前优先级越高；队列按本顺序取出，同级 FIFO。
 */
enum class RequestPriority(val label: String) {
    /** 最高优：高优提升的请求进入此级。 */
    TOP("最高"),

    /** 用户交互。 */
    USER_INTERACTIVE("用户交互"),

    /** 默认。 */
    DEFAULT("默认"),

    /** 后台。 */
    BACKGROUND("后台"),

    /** 仅空闲。 */
    IDLE_ONLY("仅空闲"),
}
