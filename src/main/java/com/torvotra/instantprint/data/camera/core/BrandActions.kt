/*
 * Runs single PTP commands behind an optional capability check. If the device info lacks the
 * opcode, the call is skipped and returns null. Otherwise the command runs once through ctx.sync,
 * a detailed line is logged, and the result is returned whether it succeeded or not. gated drops
 * that result. The receiver forms let PtpActionContext call the helpers directly.
 */
package com.torvotra.instantprint.data.camera.core

// Runs the operation once without retry, skipping it when the device does not declare support for it.
internal suspend fun gatedResult(
    ctx: PtpActionContext,
    info: PtpDeviceInfo?,
    name: String,
    opcode: Int,
    params: IntArray = IntArray(0),
    data: ByteArray? = null,
): PtpResult? {
    // A null info means the capabilities are unknown, so the command runs instead of being
    // skipped.
    if (info != null && !info.supportsOperation(opcode)) {
        ctx.log("$name: 设备未声明 0x${opcode.toString(16)}，跳过")
        return null
    }
    val result = ctx.sync.execute(
        PtpCommand(
            name = name,
            opcode = opcode,
            params = params,
            outData = data,
            retryType = ActionRetryType.DONT_RETRY,
        )
    )
    // A failure is only logged as ignored, never thrown. A missing response code prints as "-",
    // and a null error adds nothing.
    ctx.log(
        "$name: ${if (result.isSuccess) "OK" else "忽略失败"} " +
            "op=0x${opcode.toString(16)} params=${params.joinToString(prefix = "[", postfix = "]", separator = ",")} " +
            "out=${data?.size ?: 0}B io=${result.io} resp=${result.responseCode?.let { "0x${it.toString(16)}" } ?: "-"} " +
            "elapsed=${result.elapsedMs}ms${result.error?.let { " err=$it" } ?: ""}"
    )
    return result
}

/**
 * Same skip, run and log behaviour, but the result is discarded, so callers cannot tell a skip
 * from a failure or a success.
 */
internal suspend fun gated(
    ctx: PtpActionContext,
    info: PtpDeviceInfo?,
    name: String,
    opcode: Int,
    params: IntArray = IntArray(0),
    data: ByteArray? = null,
) {
    gatedResult(ctx, info, name, opcode, params, data)
}

internal const val CANON_LADDER_STEP_MS = 500L
internal const val CANON_LADDER_STEP_FAST_MS = 200L

suspend fun gatedResultCommand(
    ctx: PtpActionContext,
    info: PtpDeviceInfo?,
    stage: String,
    command: PtpCommand,
): PtpResult? {
    if (info != null && !info.supportsOperation(command.opcode)) {
        ctx.log("$stage: 设备未声明 0x${command.opcode.toString(16)}，跳过")
        return null
    }
    // Copying the command keeps all of the caller's fields but overrides its retryType, so even a
    // command built with RETRY runs only once.
    val result = ctx.sync.execute(command.copy(retryType = ActionRetryType.DONT_RETRY))
    ctx.log(
        "$stage: ${if (result.isSuccess) "OK" else "忽略失败"} " +
            "op=0x${command.opcode.toString(16)} params=${command.params.joinToString(prefix = "[", postfix = "]", separator = ",")} " +
            "out=${command.outData?.size ?: 0}B io=${result.io} resp=${result.responseCode?.let { "0x${it.toString(16)}" } ?: "-"} " +
            "elapsed=${result.elapsedMs}ms${result.error?.let { " err=$it" } ?: ""}"
    )
    return result
}

/** Receiver forms of [gatedResultCommand] and [gated], as the Canon bootstrap calls them. */
@JvmName("gatedResultCommandOn")
internal suspend fun PtpActionContext.gatedResultCommand(info: PtpDeviceInfo?, label: String, command: PtpCommand): PtpResult? =
    gatedResultCommand(this, info, label, command)

/**
 * On the JVM an extension takes its receiver as the first parameter. Without distinct names, the
 * gatedResultCommand extension would clash with the top-level function of the same parameter list.
 * This form passes only info, name and opcode, so params and data take their empty defaults.
 */
@JvmName("gatedOn")
internal suspend fun PtpActionContext.gated(info: PtpDeviceInfo?, name: String, opcode: Int) = gated(this, info, name, opcode)
