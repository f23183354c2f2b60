/*
 * Reads back the ObjectInfo of one handle and parses it into lastInfo. A failed response or
 * unparseable data is returned as a failure, but only the failed response is logged; in either
 * case lastInfo keeps its previous value.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 【Nikon】读回新增对象的完整 ObjectInfo，解析结果写入 [lastInfo]。
 */
class NikonRetrieveAddedObjectInfoAction(
    private val handle: Int
) : PtpAction(name = "NikonRetrieveAddedObjectInfoAction") {

    /** 最近一次读到的 ObjectInfo；执行成功后有效。 */
    var lastInfo: PtpObjectInfo? = null
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val cmd = NikonCommands.retrieveAddedObjectInfo(handle)
        val r = ctx.sync.execute(cmd)
        if (!r.isSuccess) {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, r)}")
            return ActionResult.fail(name, r)
        }

        lastInfo = PtpObjectInfo.parse(r.data)
            ?: return ActionResult.fail(
                name, r,
                "ObjectInfo 解析失败 size=${r.data.size}"
            )
        return ActionResult.ok(name, r.data)
    }
}
