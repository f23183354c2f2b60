/*
 * Builds fixed PtpCommand values for a Fuji session. Each function only fills in the name, opcode,
 * parameters, data and retry type; nothing is sent here. openSession and requestObjectLevel0List
 * use RETRY, and every other builder uses DONT_RETRY.
 */
package com.torvotra.instantprint.data.camera.core

/** Fuji PTP 出站命令构造器。 */
object FujiCommands {

    fun openSession(sessionId: Int = 1): PtpCommand = PtpCommand(
        name = "FujiOpenSessionCommand",
        opcode = 0x1002,
        params = intArrayOf(sessionId),
        retryType = ActionRetryType.RETRY,
    )

    /** 标准 CloseSession（0x1003），不重试。 */
    fun closeSession(): PtpCommand = PtpCommand(
        name = "FujiCloseSessionCommand",
        opcode = 0x1003,
        retryType = ActionRetryType.DONT_RETRY,
    )

    fun requestStorageIds(): PtpCommand = PtpCommand(
        name = "FujiRequestStorageIDsCommand",
        opcode = 0x1004,
        expectDataPhase = true,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /**
     * 0xFFFFFFFF is outside the Int range, so toInt() turns it into -1 with all 32 bits kept.
     */
    fun getNumObjects(storageId: Int = 0xFFFFFFFF.toInt()): PtpCommand = PtpCommand(
        name = "FujiGetNumObjectsCommand",
        opcode = 0x1006,
        params = intArrayOf(storageId),
        expectDataPhase = true,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /**
     * format and parent default to 0, so only storageId must be given.
     */
    fun requestObjectLevel0List(
        storageId: Int,
        format: Int = 0,
        parent: Int = 0,
    ): PtpCommand = PtpCommand(
        name = "FujiRequestObjectLevel0ListCommand",
        opcode = 0x1007,
        params = intArrayOf(storageId, format, parent),
        expectDataPhase = true,
        retryType = ActionRetryType.RETRY,
    )

    /**
     * Unlike the listing commands, this one carries outgoing data and leaves expectDataPhase
     * unset.
     */
    fun setStorageDestination(
        data: ByteArray = byteArrayOf(0x01, 0x00),
    ): PtpCommand = PtpCommand(
        name = "FujiSetStorageDestinationCommand",
        opcode = 0x1016,
        params = intArrayOf(0xD20C),
        data = data,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /**
     * The caller supplies the opcode. expectData defaults to true, so pass false for a check that
     * returns no data.
     */
    fun eventCheck(
        opcode: Int,
        params: IntArray = intArrayOf(),
        expectData: Boolean = true,
    ): PtpCommand = PtpCommand(
        name = "FujiEventCheckCommand",
        opcode = opcode,
        params = params,
        expectDataPhase = expectData,
        retryType = ActionRetryType.DONT_RETRY,
    )
}
