/*
 * Turns on the EOS live view by first sending 0x9151 Initiate_ViewFinder, and falls back to
 * writing two EVF properties through 0x9110 when that is not possible. The fallback is taken only
 * if allowPropertyFallback is set, and only after DeviceInfo declares 0x9151 unsupported or 0x9151
 * fails on a link that still works. The result goes back as ActionResult. initiateResponseCode and
 * path are left for the caller to read afterwards. Each command goes through ctx.sync one at a
 * time, so the two property writes run in order.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * EOS 取景开启 Action。
 *
 * 执行顺序：
 *   1. **0x9151 Initiate_ViewFinder** —— 开启取景主路径；响应成功或 DeviceBusy（0x2019）即视为已开启。
 *   2. EVF 属性回退（0x9110 写 EVFMode=1 / EVFOutputDevice=3）—— DeviceInfo 明确声明不支持 0x9151，
 *      或 0x9151 失败且 USB 链路未失效时触发，前提是 [allowPropertyFallback] 为 true。
 *   3. 属性回退被禁用、USB 链路失效或两次属性写都无应答时返回失败。
 *
 * @param info 可选 PTP 设备信息；0x9151 / 0x9153 的支持情况输出到日志，
 *             明确声明不支持 0x9151 时跳过 0x9151，直接走属性回退。
 * @param allowPropertyFallback 是否允许 EVF 属性回退。
 */
class EosStartLiveViewAction(
    private val info: PtpDeviceInfo? = null,
    private val allowPropertyFallback: Boolean = true,
) : PtpAction("EosStartLiveViewAction") {

    /** 0x9151 应答码。 */
    var initiateResponseCode: Int? = null
        /**
         * Set only when 0x9151 is actually sent, so it stays null when DeviceInfo rules that
         * command out.
         */
        private set

    /** 实际走通的取景启动路径。 */
    var path: EosLiveViewStartPath = EosLiveViewStartPath.NONE
        /**
         * Stays NONE on every failing return, because it is assigned only just before an ok
         * result.
         */
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        // ── 日志旁注：仅输出，不处理任何决策 ──────────────────────────────────────
        info?.let {
            ctx.log(
                "佳能取景能力集（仅参考，不门控）: 0x9151=" +
                    "${it.supportsOperation(0x9151)} " +
                    "0x9153=${it.supportsOperation(0x9153)}"
            )
        }

        // Gating happens only when info is present and says false; a null info always tries 0x9151
        // first.
        if (info != null && !info.supportsOperation(0x9151)) {
            ctx.log("佳能 0x9151 明确不支持（DeviceInfo 声明 false）⇒ 跳过，直接走 EVF 属性回退")
            return if (allowPropertyFallback) startByProperty(ctx) else {
                // No command was sent, so a result is built around the 0x9151 command just to give
                // the failure something to carry.
                val resp = PtpResult(
                    CanonLiveViewCommands.initiateViewfinder(),
                    -1,
                    UsbIoResultEnum.UNKNOWN,
                    error = "0x9151 不支持且属性回退已禁用",
                )
                ActionResult.fail(name, resp, "0x9151 不支持且属性回退已禁用")
            }
        }

        // ── 步骤 1：0x9151 Initiate_ViewFinder ────────────────────────────────────
        val startCmd = CanonLiveViewCommands.initiateViewfinder()
        val initResult = ctx.sync.execute(startCmd)
        // Recorded before any branch, so the caller sees the 0x9151 code whether the action ends
        // in success, abort or fallback.
        initiateResponseCode = initResult.responseCode

        // 步骤 1 成功判据：响应成功或 DeviceBusy（0x2019）。
        if (initResult.isSuccess || initResult.responseCode == 0x2019) {
            path = EosLiveViewStartPath.INITIATE_VIEWFINDER
            ctx.log("✓ 佳能取景已开启（0x9151，resp=${toHexOrDash(initResult.responseCode)}）")
            return ActionResult.ok(name)
        }

        // ── USB 链路失效短路 ──────────────────────────────────────────────────────
        if (initResult.io.isFatal()) {
            // The fatal-link test comes after the success test, and it ends the action even when
            // fallback is allowed.
            ctx.log("✗ 佳能取景开启中止：USB 链路已失效 io=${initResult.io}")
            return ActionResult.fail(name, initResult, "USB 链路已失效")
        }

        // ── 步骤 1 失败：按 allowPropertyFallback 决定是否走属性回退 ────────────────
        ctx.log("⚠ 佳能 0x9151 不可用（resp=${toHexOrDash(initResult.responseCode)} io=${initResult.io}），" +
            if (allowPropertyFallback) "回退 EVF 属性写（0x9110）" else "属性回退已禁用")

        // The refusal carries the real 0x9151 result, so the caller sees why the command failed.
        if (!allowPropertyFallback) {
            return ActionResult.fail(
                name, initResult,
                "0x9151 不可用且未启用属性回退"
            )
        }

        return startByProperty(ctx)
    }

    private suspend fun startByProperty(ctx: PtpActionContext): ActionResult {
        // ── 回退路径：写 2 个 EVF 属性（EVFMode、EVFOutputDevice） ─────────────────
        val evfModeResult = writeProp(ctx, 0xD1B1, 1, "EVFMode=On")
        // A fatal link on the first write returns at once, and EVFOutputDevice is never written.
        if (evfModeResult?.io?.isFatal() == true) {
            return ActionResult.fail(name, evfModeResult, "写 EVFMode 时 USB 链路失效")
        }

        val evfOutResult = writeProp(ctx, 0xD1B0, 3, "EVFOutputDevice=TFT+PC(3)")
        if (evfOutResult?.io?.isFatal() == true) {
            return ActionResult.fail(name, evfOutResult, "写 EVFOutputDevice 时 USB 链路失效")
        }

        // 两次属性写都"无应答"才判挂——通道可能已坏，这时返回失败。
        val bothFailed = fun(r: PtpResult?) = r != null && !r.isSuccess && r.responseCode == null
        // Only a result with no response code counts here, so a refusal still passes: for example,
        // if EVFMode gets 0x200A and EVFOutputDevice gets no response, the first check is false
        // and the fallback reports ok.
        if (bothFailed(evfModeResult) && bothFailed(evfOutResult)) {
            ctx.log("✗ 佳能属性回退失败：两次 0x9110 都没有相机应答（通道不可用，不是属性不支持）")
            return ActionResult.fail(
                name, evfOutResult ?: evfModeResult!!,
                "EVF 属性写无应答（通道不可用）"
            )
        }

        path = EosLiveViewStartPath.EVF_PROPERTY_FALLBACK
        ctx.log("✓ 佳能取景按属性回退开启（EVFMode + EVFOutputDevice 已下发，实际出帧以帧泵为准）")
        return ActionResult.ok(name)
    }

    /**
     * propCode/value 写入并容忍 0x2019 / 0x200A 软失败语义——只记日志，结果原样返回。
     */
    private suspend fun writeProp(ctx: PtpActionContext, propCode: Int, value: Int, label: String): PtpResult? {
        val cmd = CanonLiveViewCommands.setEvfProperty(propCode, value)
        // Every branch below only logs, so the caller gets the raw result and makes all decisions
        // in startByProperty.
        val result = ctx.sync.execute(cmd)
        when {
            result.isSuccess -> ctx.log("  ✓ 0x9110 $label 已接受")
            result.responseCode == 0x2019 ->
                // DeviceBusy 按已接受处理
                ctx.log("  ✓ 0x9110 $label DeviceBusy（参考产品口径：可接受，继续）")
            result.responseCode == 0x200A ->
                // DevicePropNotSupported：该机型无此属性，软失败继续
                ctx.log("  ⚠ 0x9110 $label 属性不存在（该机型无此属性，继续——取景仍可能出帧）")
            result.io.isFatal() ->
                ctx.log("  ✗ 0x9110 $label USB 链路失效 io=${result.io}")
            else ->
                ctx.log("  ⚠ 0x9110 $label 失败（resp=${toHexOrDash(result.responseCode)} io=${result.io}），继续尝试后续步骤")
        }
        return result
    }
}
