/*
 * Builds PTP command descriptors for Sony cameras; each function returns a new PtpCommand carrying
 * an operation code, parameters, data direction, retry policy and sometimes a timeout or outgoing
 * payload. Nothing is sent here: the check-event and MTP-mode actions pass these commands to the
 * context's sync executor. The three PC-mode commands share operation 0x9201 and differ only in
 * their first parameter.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

object SonyCommands {
    /** SDIO 扩展设备信息查询的默认版本参数。 */
    const val SDIO_EXT_INFO_VERSION = 0x12C  // decimal 300

    /**
     * Step 1 of two-step PC-mode activation.
     */
    fun setPcModeStep1(): PtpCommand {
        return PtpCommand(
            name = "SonySetPcModeStep1Command",
            operationCode = 0x9201,
            parameters = intArrayOf(1, 0, 0),
            isDataIn = false,
            retryType = ActionRetryType.DONT_RETRY
        )
    }

    /**
     * Step 2 of two-step PC-mode activation. See [setPcModeStep1].
     */
    fun setPcModeStep2(): PtpCommand {
        return PtpCommand(
            name = "SonySetPcModeStep2Command",
            operationCode = 0x9201,
            parameters = intArrayOf(2, 0, 0),
            isDataIn = false,
            retryType = ActionRetryType.DONT_RETRY
        )
    }

    /**
     * Sends PC-mode value 3.
     */
    fun setPcMode3(): PtpCommand {
        return PtpCommand(
            name = "SonySetPcMode3Command",
            operationCode = 0x9201,
            parameters = intArrayOf(3, 0, 0),
            isDataIn = false,
            retryType = ActionRetryType.DONT_RETRY
        )
    }

    /**
     * Queries the Sony extended device info.
     * @param param version selector, defaults to [SDIO_EXT_INFO_VERSION].
     */
    fun getSdioExtDeviceInfo(param: Int = SDIO_EXT_INFO_VERSION): PtpCommand {
        return PtpCommand(
            name = "SonyGetSDIOGetExtDeviceInfoCommand",
            operationCode = 0x9202,
            parameters = intArrayOf(param),
            isDataIn = true,
            retryType = ActionRetryType.DONT_RETRY
        )
    }

    /**
     * With the default, the command carries no parameters; any array the caller gives is used as
     * the parameter list.
     */
    fun setExtendedEventInfo(params: IntArray = IntArray(0)): PtpCommand {
        return PtpCommand(
            name = "SonySetExtendedEventInfoCommand",
            operationCode = 0x9212,
            parameters = params,
            isDataIn = false,
            retryType = ActionRetryType.DONT_RETRY
        )
    }

    /**
     * 0x1008 is the standard PTP GetObjectInfo operation; the handle selects the object.
     */
    fun retrieveObjectInfo(handle: Int): PtpCommand {
        return PtpCommand(
            name = "SonyRetrieveObjectInfoCommand",
            operationCode = 0x1008,
            parameters = intArrayOf(handle),
            isDataIn = true,
            retryType = ActionRetryType.DONT_RETRY
        )
    }

    /**
     * Uses the standard PTP GetObject operation and is marked RETRY, unlike every other command
     * built here.
     */
    fun retrieveObjectData(handle: Int): PtpCommand {
        return PtpCommand(
            name = "SonyRetrieveObjectDataCommand",
            operationCode = 0x1009,
            parameters = intArrayOf(handle),
            isDataIn = true,
            retryType = ActionRetryType.RETRY
        )
    }

    /**
     * Reads data from the camera with a 1,200 ms timeout and no retry; SonyCheckEventAction parses
     * the reply.
     */
    fun checkEvent(): PtpCommand {
        return PtpCommand(
            name = "SonyCheckEventCommand",
            operationCode = 0x9209,
            parameters = IntArray(0),
            isDataIn = true,
            retryType = ActionRetryType.DONT_RETRY,
            timeoutMillis = 1_200
        )
    }

    /**
     * Has the same opcode, parameters, direction and timeout as checkEvent; only the name differs.
     */
    fun storageDestCheck(): PtpCommand {
        return PtpCommand(
            name = "SonyStorageDestCheckCommand",
            operationCode = 0x9209,
            parameters = IntArray(0),
            isDataIn = true,
            retryType = ActionRetryType.DONT_RETRY,
            timeoutMillis = 1_200
        )
    }

    /**
     * Sends a 6-byte payload with operation 0x9207; the parameters repeat the property 0xF012 and
     * the value 1 that the payload also holds.
     */
    fun requestUsbConnectionMode(): PtpCommand {
        // Little-endian payload: property 0xF012, then 4, then 1.
        val data = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Little-endian order gives the bytes 12 F0 04 00 01 00.
            putShort(0xF012.toShort())
            putShort(4.toShort())
            putShort(1.toShort())
        }.array()
        return PtpCommand(
            name = "SonyCheckMTPModeCommand",
            operationCode = 0x9207,
            parameters = intArrayOf(0xF012, 1),
            dataToWrite = data,
            retryType = ActionRetryType.DONT_RETRY
        )
    }
}
