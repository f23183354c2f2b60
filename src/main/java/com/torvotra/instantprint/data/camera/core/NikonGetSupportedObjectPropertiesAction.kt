/*
 * Fetches the supported object property codes for one object format and stores them in the shared
 * cache under that format. If device info is known and lacks the operation, nothing is sent and
 * the action succeeds; a null info always sends the request. Failures are logged and leave the
 * cache untouched.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 【Nikon】按 [format] 查询支持的对象属性（0x9801），解析结果写入 [NikonObjectPropsCache]。
 *
 * 数据格式（与 [NikonGetVendorPropCodesAction] / [NikonObjectPropsCache.parseU16Array] 一致）：
 * - 优先按 `Count(U32) + ArrayData(U16*Count)` 解析；
 * - 若 Count 字段不匹配实际长度，回退为纯数组 `U16*(len/2)`。
 */
class NikonGetSupportedObjectPropertiesAction(
    private val format: Int,
    private val info: PtpDeviceInfo?,
    private val cache: NikonObjectPropsCache
) : PtpAction(name = "NikonGetSupportedObjectPropertiesAction") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 设备未声明 0x9801 时跳过，避免对不支持命令的无效请求
        if (info != null && !info.supportsOperation(0x9801)) {
            ctx.log("NikonGetSupportedObjectProperties: 设备未声明 0x9801，跳过")
            return ActionResult.ok(name)
        }
        val cmd = NikonCommands.getSupportedObjectProperties(format)
        val r = ctx.sync.execute(cmd)
        if (!r.isSuccess) {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, r)}")
            return ActionResult.fail(name, r)
        }
        // The cache keeps a sorted, deduplicated copy, while the caller still receives the raw
        // response bytes.
        cache.putSupportedObjectProps(format, NikonObjectPropsCache.parseU16Array(r.data))
        return ActionResult.ok(name, r.data)
    }

}
