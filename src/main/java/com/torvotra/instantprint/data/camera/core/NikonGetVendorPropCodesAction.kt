/*
 * Fetches the vendor property code list with a configurable opcode and stores it in the shared
 * cache. If device info is given and does not declare that opcode, nothing is sent and the action
 * succeeds; a failed response is logged and returned as a failure.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 【Nikon】查询相机支持的 VendorProp，解析结果写入 [NikonObjectPropsCache]。
 *
 * 数据格式（与 [NikonGetSupportedObjectPropertiesAction] / [NikonObjectPropsCache.parseU16Array] 一致）：
 * - 优先按 `Count(U32) + ArrayData(U16*Count)` 解析；
 * - 若 Count 不匹配实际长度，回退为纯数组 `U16*(len/2)`。
 */
class NikonGetVendorPropCodesAction(
    private val info: PtpDeviceInfo?,
    private val cache: NikonObjectPropsCache,
    private val opcode: Int = 0x9439
) : PtpAction(name = "NikonGetVendorPropCodesAction") {

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // 设备未声明时跳过，避免对不支持命令的无效请求
        if (info != null && !info.supportsOperation(opcode)) {
            ctx.log("NikonGetVendorPropCodes: 设备未声明 0x${opcode.toString(16)}，跳过")
            return ActionResult.ok(name)
        }
        val cmd = NikonCommands.getVendorPropCodes(opcode)
        val r = ctx.sync.execute(cmd)
        if (!r.isSuccess) {
            ctx.log("✗ ${PtpStructuredLog.failure(name, cmd, r)}")
            return ActionResult.fail(name, r)
        }
        // Replaces the previous list outright, so an empty parse leaves hasVendorPropCodes false.
        cache.putVendorPropCodes(NikonObjectPropsCache.parseU16Array(r.data))
        return ActionResult.ok(name, r.data)
    }
}
