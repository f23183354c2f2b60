/*
 * Runs the shared level-one retrieval for one handle and keeps the returned object info, so
 * callers read lastInfo after execute completes.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 取拍 L1: 执行后 [lastInfo] 为本次取得的对象信息。
 */
class RetrieveLevel1Action(private val handle: Int) : PtpAction("RetrieveLevel1Action") {

    private var _lastInfo: PtpObjectInfo? = null
    val lastInfo: PtpObjectInfo? get() = _lastInfo

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val (res, info) = execLevel1(ctx, name, handle)
        _lastInfo = info
        return res
    }
}
