package com.torvotra.instantprint.data.camera.core

/** 单条 Nikon 异步事件 */
data class NikonEvent(
    val code: Int,
    val params: IntArray,
) {
    /** 对象句柄类事件的首个 param */
    val objectHandle: Int get() = params.firstOrNull() ?: 0
}
