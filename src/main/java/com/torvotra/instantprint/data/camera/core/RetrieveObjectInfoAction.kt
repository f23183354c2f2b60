/*
 * Same flow as RetrieveLevel1Action: runs the shared level-one retrieval for the handle and stores
 * the object info for reading after execute.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 取对象信息, 执行后 [lastInfo] 为本次取得的对象信息。
 */
class RetrieveObjectInfoAction(private val handle: Int) : PtpAction("RetrieveObjectInfoAction") {

    private var _lastInfo: PtpObjectInfo? = null
    val lastInfo: PtpObjectInfo? get() = _lastInfo

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val (res, info) = execLevel1(ctx, name, handle)
        _lastInfo = info
        return res
    }
}
