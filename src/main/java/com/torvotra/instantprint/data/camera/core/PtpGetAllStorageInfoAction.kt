/*
 * Queries storage info for each given slot in list order through ctx.sync. Slots whose reply
 * succeeds with at least eight data bytes are recorded in lastAnswered. The action succeeds if at
 * least one slot answered and otherwise reports NO_DATA.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 逐个槽位执行 GetStorageInfo。
 *
 * - 单槽位失败直接跳过，只把应答了有效数据的槽位记入 [lastAnswered]。
 * - 没有任何槽位返回有效数据时，结果视作失败（NO_DATA）。
 */
class PtpGetAllStorageInfoAction(
    private val slots: List<StorageSlot>,
) : PtpAction("PtpGetAllStorageInfoAction") {

    /** 外部可通过这个字段拿到实际应答了 StorageInfo 的槽位（永远 ≤ slots）。 */
    val lastAnswered: MutableList<StorageSlot> = mutableListOf()

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        var anySuccess = false
        for (slot in slots) {
            val r = ctx.sync.execute(PtpCommands.getStorageInfo(slot.storageId))
            // Eight bytes must be present before the u32 at offset 4 can be read; that value is
            // only logged as maxCap.
            if (r.isSuccess && r.data.size >= 8) {
                lastAnswered.add(slot)
                anySuccess = true
                val maxCap = readU32(r.data, 4)
                ctx.log("StorageInfo 0x${slot.storageId.toString(16)} OK maxCap=$maxCap")
            } else {
                ctx.log("StorageInfo 0x${slot.storageId.toString(16)} 失败 io=${r.io}，跳过")
            }
        }
        return if (anySuccess) {
            ActionResult.ok(name)
        } else {
            ActionResult(
                success = false,
                stage = name,
                error = "全部槽位 StorageInfo 无应答",
                io = UsbIoResultEnum.NO_DATA,
            )
        }
    }
}
