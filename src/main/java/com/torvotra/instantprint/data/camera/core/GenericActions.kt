/*
 * Shared helpers. execLevel1 fetches an object's info by handle and pairs the result with the
 * parsed info, or with null when the call fails or the data cannot be parsed. The readers decode
 * little-endian unsigned integers.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

// ═════════════════════════════════════════════════════════════
//                     内部辅助
// ═════════════════════════════════════════════════════════════

/** OperationLevel1：按 handle 取回并解析 ObjectInfo */
internal suspend fun execLevel1(
    ctx: PtpActionContext, stage: String, handle: Int,
): Pair<ActionResult, PtpObjectInfo?> {
    val r = ctx.sync.execute(PtpCommands.retrieveLevel1(handle))
    if (!r.isSuccess) return ActionResult.fail(stage, r) to null
    val info = PtpObjectInfo.parse(r.data)
    return if (info != null) {
        ActionResult.ok(stage, r.data) to info
    } else {
        ActionResult.fail(stage, r, "ObjectInfo 解析失败 size=${r.data.size}") to null
    }
}

/**
 * Returns 0 when fewer than two bytes exist, so a short buffer cannot be told apart from a real
 * zero.
 */
internal fun readU16(data: ByteArray): Int =
    if (data.size < 2) 0 else (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)

internal fun readU32(data: ByteArray, offset: Int): Long =
    if (data.size < offset + 4) 0
    else ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
