package com.torvotra.instantprint.data.camera.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * 标准 PTP/USB "数据 in-phase" 的帧解析路径（无状态）。
 *
 * 作用：把若干 USB bulk-in 传输块重组为 PTP 的多个容器（data 包 + response 包）。
 *
 * 关键规则：
 *  - 包头部分可 <12B、可跨读合并（喂入即缓冲，凑齐 12B 才解释头部）。有效 `length` =
 *    [12, 0x08000000]（128 MiB 上限），畸形（length<12 / >上限）= 帧同步丢失，
 *    停止解析并返回 SHORT_PACKET（遇超大值不做分配）。
 *
 * 数据包 vs 响应包：先读完每包的 12 字节标准 PTP 头拿准确 type，
 * 再分流 type=2(DATA)→PTP 数据流、type=3(RESPONSE) 且 TxID 匹配→读响应码并返回；
 * 其余包的 payload 读过即弃。
 * 单个 RESPONSE 包可携多个参数 uint32（PTP 标准）——按其 length-12 提取。
 */
object PtpTransactionInPhase {

    /** PTP 命令容器 12 字节头（length4+type2+code2+txid4）。 */
    private const val HEADER = 12

    /** PTP 容器声明长度上限（128 MiB），超出视为帧同步丢失。 */
    private const val MAX_DECLARED_LENGTH = 134_217_728

    data class Outcome(
        val io: UsbIoResultEnum,
        val data: ByteArray,
        val responseCode: Int? = null,
        /** RESPONSE 包 PTP 参数（紧接头的 uint32，PTP LE；空=无）。按其 length-12 提取。 */
        val responseParams: IntArray = intArrayOf(),
        val error: String? = null,
    )

    /**
     * @param read 读下一块 USB 数据（由 caller 提供）
     * @param expectedTid 期望 TxID（用于响应匹配）
     * @param log 调试日志回调
     */
    fun receive(
        read: () -> UsbTransfer,
        expectedTid: Int,
        log: (String) -> Unit = {},
    ): Outcome {
        // 连续字节流缓冲（按需扩容）：PTP 容器是连续流 —— 先凑齐 12B 头才知道
        // 真 length；头部可能分次到达，须跨 read 缓冲才能解析。
        val dataBuf = ByteArrayOutputStream()
        var buf = ByteArray(24)
        var buffered = 0

        fun append(bs: ByteArray, i: Int, len: Int) {
            // Grows to at least double the current size, so repeated small reads do not reallocate
            // each time. Example: 20 bytes buffered plus a 512-byte read gives max(532, 48) = 532.
            if (buffered + len > buf.size) buf = buf.copyOf(max(buffered + len, buf.size * 2))
            System.arraycopy(bs, i, buf, buffered, len)
            buffered += len
        }

        fun drop(i: Int) {
            if (i >= buffered) {
                buffered = 0
                return
            }
            // Moves the unconsumed tail to the front, so the next container header always starts
            // at offset 0.
            System.arraycopy(buf, i, buf, 0, buffered - i)
            buffered -= i
        }

        var length = 0

        while (true) {
            // The header is read only once 12 bytes are buffered. Every chunk is appended whole,
            // because bytes past the header may already be payload or a later container.
            if (buffered < HEADER) {
                val t = read()
                if (t.result == UsbIoResultEnum.TIMEOUT || t.result == UsbIoResultEnum.NO_DATA) {
                    return Outcome(t.result, dataBuf.toByteArray(), error = "timeout waiting response")
                }
                if (t.result != UsbIoResultEnum.OK) {
                    return Outcome(
                        t.result, dataBuf.toByteArray(),
                        error = "read failed: ${t.result}",
                    )
                }
                append(t.bytes, 0, t.bytes.size)
                continue
            }

            length = intAt(buf, 0) // PTP 容器头长度
            // 帧同步丢失检测：有效 length 必在 [HEADER, MAX]，畸形即停止解析、不入 data。
            if (length < HEADER || length > MAX_DECLARED_LENGTH) {
                // Only this break reaches the SHORT_PACKET return. Payload is streamed rather than
                // preallocated, so a huge declared length never causes an allocation.
                break
            }
            val pktType = shortAt(buf, 4)
            val opcode = shortAt(buf, 6)
            val txid = intAt(buf, 8)
            drop(HEADER)
            // Example: length 20 leaves 8 payload bytes. In a matched RESPONSE that is two uint32
            // parameters.
            var remaining = length - HEADER // 本包 payload 声明字节数

            // 先读完 12B 头拿准确 PTP type，再分流。
            // type=2(DATA)→PTP 数据流；type=3(RESPONSE)→读响应码并返回。
            val isResponse = pktType == PtpPacketType.RESPONSE
            val matched = isResponse && txid == expectedTid
            if (isResponse && !matched) {
                log("丢弃 TxID 不匹配响应: got=$txid expected=$expectedTid")
            }
            if (!isResponse && pktType != PtpPacketType.DATA) {
                log("忽略非 DATA/RESPONSE 包 type=$pktType code=0x${opcode.toString(16)}")
            }
            // 单个 RESPONSE 包可携多个参数（PTP 标准：[12B 头][每参数 uint32]），有几个由
            // length 定（只有头=0 个、每多 1 个 +4B）。
            val respBuf: ByteArrayOutputStream? = if (matched) ByteArrayOutputStream() else null
            // DATA 入数据流、匹配的 RESPONSE 入参数缓冲，其余 payload 丢弃。
            val sink = if (pktType == PtpPacketType.DATA) dataBuf else respBuf

            // 先消费已缓冲的 payload 字节
            val n = min(buffered, remaining)
            if (n > 0) {
                sink?.write(buf, 0, n)
                drop(n)
                remaining -= n
            }
            while (remaining > 0) {
                val t = read()
                if (t.result == UsbIoResultEnum.TIMEOUT || t.result == UsbIoResultEnum.NO_DATA) {
                    return Outcome(t.result, dataBuf.toByteArray(), error = "timeout waiting response")
                }
                if (t.result != UsbIoResultEnum.OK) {
                    return Outcome(
                        t.result, dataBuf.toByteArray(),
                        error = "read failed: ${t.result}",
                    )
                }
                val take = min(t.bytes.size, remaining)
                sink?.write(t.bytes, 0, take)
                // 超出本包的尾部属于下一个容器，留在缓冲里
                if (take < t.bytes.size) {
                    append(t.bytes, take, t.bytes.size - take)
                }
                remaining -= take
            }

            if (matched) {
                // In a RESPONSE container the code field carries the response code, so opcode is
                // returned as responseCode.
                return Outcome(
                    UsbIoResultEnum.OK, dataBuf.toByteArray(), opcode, paramsOf(respBuf!!.toByteArray()),
                )
            }
        }

        return Outcome(
            UsbIoResultEnum.SHORT_PACKET, dataBuf.toByteArray(),
            error = "bad declared length=$length (buffered=$buffered)",
        )
    }

    private fun shortAt(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)

    private fun intAt(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xFF) or
            ((buf[off + 1].toInt() and 0xFF) shl 8) or
            ((buf[off + 2].toInt() and 0xFF) shl 16) or
            ((buf[off + 3].toInt() and 0xFF) shl 24)

    /** RESPONSE 包 payload（紧接 12B 头之后）解析为 PTP uint32 参数（LE），不足 4 字节的尾部忽略。 */
    private fun paramsOf(body: ByteArray): IntArray {
        // Example: 10 body bytes give 2 parameters, and the last 2 bytes are ignored.
        val n = body.size / 4
        if (n <= 0) return intArrayOf()
        val bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(n) { bb.int }
    }
}
