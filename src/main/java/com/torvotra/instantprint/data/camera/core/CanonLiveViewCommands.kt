/*
 * Builds Canon live view (EVF), autofocus, half-press release, keep-alive and property-set
 * requests as PtpCommand values. Each call constructs a new command and performs no transfer
 * itself. Every command uses DONT_RETRY, with 3000 ms timeouts except 8000 ms for doAf and
 * remoteReleaseHalf and 5000 ms for setEvfProperty. getViewFinderData and getFocusFound set
 * needsDataDownload. setEvfProperty carries its value in writeData from eosPropPayload and has no
 * command parameters.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 佳能 Live View（EVF）命令。纯函数，无 I/O。
 */
object CanonLiveViewCommands {

    // ── 上电 / 下电 ─────────────────────────────────────────────────────────

    /** EVF 上电（0x9151）。 */
    fun initiateViewfinder(): PtpCommand = PtpCommand(
        label = "EosInitiateViewfinder",
        opCode = 0x9151,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    /** EVF 下电（0x9152）。 */
    fun terminateViewfinder(): PtpCommand = PtpCommand(
        label = "EosTerminateViewfinder",
        opCode = 0x9152,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    // ── 取帧（0x9153）───────────────────────────────────────────────────────
    fun getViewFinderData(specifier: Int = 0x0020_0000): PtpCommand = PtpCommand(
        label = "EosGetViewFinderData",
        opCode = 0x9153,
        // [specifier, 0, 0]
        params = intArrayOf(specifier, 0, 0),
        needsDataDownload = true,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    // ── AF / 快门 ───────────────────────────────────────────────────────────

    /** 触发自动对焦（0x9154）。 */
    fun doAf(): PtpCommand = PtpCommand(
        label = "EosDoAf",
        opCode = 0x9154,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 8000
    )

    /** 取消 AF（0x9160）。 */
    fun afCancel(): PtpCommand = PtpCommand(
        label = "EosAfCancel",
        opCode = 0x9160,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    /** 半按快门（0x9128）。 */
    fun remoteReleaseHalf(): PtpCommand = PtpCommand(
        label = "EosRemoteReleaseHalf",
        opCode = 0x9128,
        params = intArrayOf(1, 0),
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 8000
    )

    /** 松开半按快门（0x9129）。 */
    fun remoteReleaseHalfOff(): PtpCommand = PtpCommand(
        label = "EosRemoteReleaseHalfOff",
        opCode = 0x9129,
        params = intArrayOf(1),
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    /** 读取属性 0xD213 的值（0x1015），用于判断对焦状态。 */
    fun getFocusFound(): PtpCommand = PtpCommand(
        label = "EosGetFocusFound",
        opCode = 0x1015,
        params = intArrayOf(0xD213),
        needsDataDownload = true,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    // ── 保活（0x911D）───────────────────────────────────────────────────────

    /** 设备保活（0x911D）。 */
    fun keepDeviceOn(): PtpCommand = PtpCommand(
        label = "EosKeepDeviceOn",
        opCode = 0x911D,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 3000
    )

    // ── 设置 EVF 属性（0x9110）──────────────────────────────────────────────
    // WriteData = [size:u32LE][prop:u32LE][value:u32LE]。
    fun setEvfProperty(propCode: Int, value: Int): PtpCommand = PtpCommand(
        label = "EosSetDevicePropValueEx(${propCode.toHex()})",
        opCode = 0x9110,
        params = intArrayOf(),
        writeData = eosPropPayload(propCode, value),
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 5000
    )

    /** 编码 EOS 头 + u32LE 值 payload（12 字节）。 */
    fun eosPropPayload(propCode: Int, value: Int): ByteArray {
        // The payload is a fixed 12 bytes: a length word, the property code and the value, all
        // little-endian.
        val bb = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
        // The leading word is the total payload length including itself, which is always 12 here.
        bb.putInt(12)
        // propCode and value are written as raw Ints, so a negative value lands as its
        // two's-complement u32.
        bb.putInt(propCode)
        bb.putInt(value)
        // For example, propCode 0x10 and value 1 give 0C 00 00 00 10 00 00 00 01 00 00 00.
        return bb.array()
    }

    /**
     * Used only for the command label; for example, 255 renders as 0xFF.
     */
    private fun Int.toHex(): String = "0x${toString(16).uppercase()}"
}
