/*
 * Serves commands from a recorded log instead of a device. A forward-only cursor means each record
 * can be consumed at most once. Hits are kept in consumed and misses in unmatched, both in call
 * order.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 离线回放执行器：拿一段已记录的命令日志当"假相机"，驱动真实协议层代码。
 *
 * 记录按 seq 排序后，从游标处顺序前瞻，取第一条与命令匹配的记录；
 * 命中后游标移到其后。日志用尽或找不到匹配时返回 NO_DATA。
 *
 * 数据阶段只回放字节数：返回同长度的全零 byte[]。
 */
class ReplayPtpExecutor(
    log: List<PtpCommandLogData>,
) : PtpCommandExecutor {

    private val log = log.sortedBy { it.seq }
    private var cursor = 0

    private val _unmatched = mutableListOf<PtpCommand>()
    /** 回放期间命中失败的命令（按发出顺序）。 */
    val unmatched: List<PtpCommand> get() = _unmatched

    private val _consumed = mutableListOf<PtpCommandLogData>()

    /** 已被消费的记录（按回放顺序）。 */
    val consumed: List<PtpCommandLogData> get() = _consumed

    override suspend fun execute(command: PtpCommand): PtpResult {
        // Example: with cursor 2 and the first match at index 5, records 2 to 4 are skipped for
        // good, because the cursor then moves to 6.
        val index = (cursor until log.size).firstOrNull { log[it].matches(command) }
        // A miss leaves the cursor unchanged, so the next command searches the same remaining
        // records.
        if (index == null) {
            _unmatched += command
            return PtpResult(
                command = command,
                transactionId = 1,
                io = UsbIoResultEnum.NO_DATA,
                error = "回放未命中",
            )
        }
        val rec = log[index]
        cursor = index + 1
        _consumed += rec
        return PtpResult(
            command = command,
            transactionId = 1,
            io = runCatching { UsbIoResultEnum.valueOf(rec.io) }.getOrDefault(UsbIoResultEnum.OK),
            responseCode = rec.responseCode,
            responseParams = rec.responseParams.toIntArray(),
            // 数据阶段只给字节数不给字节：靠这段占位把"多大一坨数据"回放下去
            ByteArray(rec.outDataLen),
            elapsedMs = rec.elapsedMs,
        )
    }
}
