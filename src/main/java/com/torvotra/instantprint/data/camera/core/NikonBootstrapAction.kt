/*
 * Runs a Nikon session setup as one action in four steps: fetch the vendor property codes, read
 * the storage IDs with bounded retries, probe the supported object properties for format 0x3801
 * when a cache is given, then switch the camera to PC mode. Each step's failure is only logged, so
 * execute returns ok whenever it runs to the end. Callers read the outcome afterwards from
 * accessDenied and vendorCodesOpcode. A null device info is treated as declaring every opcode
 * checked here.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * 尼康会话引导：
 *
 *  1. Nikon-Get-Vendor-Codes（设备声明 0x9439/0x90CA 或无设备信息时）
 *  2. Nikon-Get-Storage-IDs（0xA003 有界重试）
 *  3. 探针 Get-Object-Props-Supported（有 cache 时）
 *  4. Nikon-Change-Camera-Mode(0=PC)（设备声明 0x90C2 或无设备信息时）
 *
 * 任一子步失败不阻断整链；全部完成后 [execute] 返回 success。
 */
class NikonBootstrapAction(
    private val info: PtpDeviceInfo?,
    private val cache: NikonObjectPropsCache? = null,
) : PtpAction("NikonBootstrap") {

    /**
     * GetStorageIDs 是否曾遭拒绝（0x200F，机身占用/需解锁）。
     */
    var accessDenied: Boolean = false
        /**
         * Never reset, so reusing one instance keeps a true value from an earlier run.
         */
        private set

    /**
     * 成功用于 GetVendorCodes 的 opcode（0x9439 或 0x90CA）；未成功执行时为 -1。
     */
    var vendorCodesOpcode: Int = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        val dev = info
        // 1) GetVendorCodes：无设备信息或声明 0x9439 时发 0x9439；否则声明 0x90CA 时回退 0x90CA；都没有则跳过。
        val vendorOpcode = when {
            // A null device info always takes 0x9439. A device declaring only 0x90CA goes to the
            // next branch, and one declaring neither gets -1, which skips the request.
            dev == null || dev.supportsOperation(0x9439) ->
                0x9439
            dev.supportsOperation(0x90CA) ->
                0x90CA.also {
                    ctx.log("Nikon 未声明官方 0x9439，回退历史码 0x90CA")
                }
            else -> -1
        }
        if (vendorOpcode > 0) {
            val vendorResult = ctx.sync.execute(NikonCommands.getVendorPropCodes(vendorOpcode))
            if (vendorResult.isSuccess) {
                vendorCodesOpcode = vendorOpcode
                // The cache only receives the codes on success; the payload is parsed as an array
                // of unsigned 16-bit values.
                cache?.putVendorPropCodes(NikonObjectPropsCache.parseU16Array(vendorResult.data))
                ctx.log("Nikon GetVendorCodes 0x${vendorOpcode.toString(16)}: OK ${vendorResult.data.size} bytes")
            } else {
                ctx.log(
                    "Nikon GetVendorCodes 0x${vendorOpcode.toString(16)} 失败 " +
                        "io=${vendorResult.io} resp=${vendorResult.responseCode?.let { "0x${it.toString(16)}" }}，忽略",
                )
            }
        } else {
            ctx.log("Nikon 0x9439 与 0x90CA 均未声明，跳过 GetVendorCodes")
        }

        // 2) GetStorageIDs（0x1004）：响应 0xA003 时间隔 200ms 有界重试。
        //    execute 返回 PTP 错误结果而不抛异常，故按 responseCode 判定再重试。
        //    0x200F（访问被拒）不重试，只将 accessDenied 置真。
        var result = ctx.sync.execute(
            PtpCommand("NikonGetStorageIDs", 0x1004, retryType = ActionRetryType.DONT_RETRY),
        )
        var i = 0
        // The loop makes at most one first call plus 4 retries, so 5 calls and 800 ms of delay in
        // total. Any response other than 0xA003 ends the loop at once.
        while (result.responseCode == 0xA003 && i < NIKON_MAX_RETRY) {
            i++
            ctx.log("Nikon GetStorageIDs 0xA003，第 $i/$NIKON_MAX_RETRY 次重试")
            delay(200)
            result = ctx.sync.execute(
                PtpCommand("NikonGetStorageIDs#retry$i", 0x1004, retryType = ActionRetryType.DONT_RETRY),
            )
        }
        // This tests the last result, so a 0x200F that comes back after some 0xA003 retries also
        // sets the flag.
        if (result.responseCode == 0x200F) {
            accessDenied = true
            ctx.log("Nikon GetStorageIDs 访问被拒（0x200F）：相机可能被占用或需在机身解锁 USB，不再重试")
        }

        // 有缓存时探测格式 0x3801 的受支持对象属性。
        if (cache != null) {
            // The probe's result is discarded, so its failure does not stop the bootstrap.
            NikonGetSupportedObjectPropertiesAction(
                0x3801,
                info,
                cache,
            ).execute(ctx)
        }

        // 3) ChangeCameraMode(PC=0)：无设备信息或机身声明 0x90C2 时执行。
        if (dev == null || dev.supportsOperation(0x90C2)) {
            val cm = ctx.sync.execute(NikonCommands.changeCameraMode(0))
            ctx.log("Nikon ChangeCameraMode(0=PC): ${if (cm.isSuccess) "OK" else "忽略失败 io=${cm.io} resp=${cm.responseCode?.let { "0x${it.toString(16)}" }}"}")
            // 非阻塞提示：建议关闭机身 USB 供电。
            ctx.log("⚠ 提示：尼康微单建议在机身「USB 供电」中设为关闭，避免空闲后掉线")
        } else {
            ctx.log("Nikon 未声明 0x90C2，跳过 ChangeCameraMode")
            ctx.log("⚠ 提示：尼康微单建议在机身「USB 供电」中设为关闭，避免空闲后掉线")
        }
        return ActionResult.ok(name)
    }

    companion object {
        const val NIKON_MAX_RETRY = 4
    }
}
