/*
 * Lists object handles for one storage using opcode 0x1007. When device info is present and does
 * not declare that opcode, it skips the request and returns OK. The parsed handles and the skipped
 * flag can be read after execute. A null device info means the request is always attempted.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * Fuji 版 L0 对象列表：使用 [FujiCommands.requestObjectLevel0List]（0x1007）。
 *
 * 设备 deviceInfo 未声明 0x1007 时跳过。
 */
class FujiRequestObjectLevel0ListAction(
    private val info: PtpDeviceInfo?,
    private val storageId: Int,
    private val format: Int = 0,
    private val parent: Int = 0,
) : PtpAction("FujiRequestObjectLevel0ListAction") {

    /** 未对 deviceInfo 声明 0x1007 时跳过 */
    var skipped: Boolean = false
        private set

    var handles: List<Int> = emptyList()
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        if (info != null && !info.supportsOperation(0x1007)) {
            skipped = true
            ctx.log("Fuji RequestObjectLevel0List: 设备未声明 0x1007，跳过")
            return ActionResult.ok(name)
        }

        val command = FujiCommands.requestObjectLevel0List(storageId, format, parent)
        val result = ctx.sync.execute(command)
        if (!result.isSuccess || result.data.size < 4) {
            ctx.log("✗ Fuji L0 列表失败 ${PtpStructuredLog.failure(name, command, result)}")
            return ActionResult.fail(name, result)
        }

        // 小端：首个 u32 为数量，随后为各 handle
        val buf = ByteBuffer.wrap(result.data).order(ByteOrder.LITTLE_ENDIAN)
        // The count is clamped to zero and to the handles actually present: a declared count of 10
        // with only 12 bytes after it yields 3 handles, and a negative count yields none.
        val count = minOf(max(0, buf.int), buf.remaining() / 4)
        val list = ArrayList<Int>(count)
        for (i in 0 until count) {
            list.add(buf.int)
        }
        handles = list
        ctx.log("✓ Fuji L0 列表 storage=0x${storageId.toString(16)} count=${list.size}")
        return ActionResult.ok(name, result.data)
    }
}
