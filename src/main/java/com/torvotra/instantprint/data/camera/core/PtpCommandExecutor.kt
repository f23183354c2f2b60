package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.runBlocking

interface PtpCommandExecutor {
    suspend fun execute(command: PtpCommand): PtpResult

    /**
     * By default both calls do nothing, so simple executors need not override them.
     */
    fun resetTransactionId(value: Int = 1) {}

    suspend fun recoverPipeSoft(reason: String): String = ""

    /** Events read outside a transaction; none by default. */
    fun pollEvents(): List<PtpContainer> = emptyList()

    /** SetDevicePropValue with a little-endian UINT16; true when the camera answers OK. */
    fun setUInt16Property(propertyCode: Int, value: Int): Boolean = runBlocking {
        execute(PtpCommands.setDevicePropValue(propertyCode, byteArrayOf(value.toByte(), (value shr 8).toByte()))).isSuccess
    }

    /** GetDevicePropValue read as a little-endian UINT16; null when the read fails. */
    fun getUInt16Property(propertyCode: Int): Int? = runBlocking {
        execute(PtpCommands.getDevicePropValue(propertyCode)).takeIf { it.isSuccess && it.data.size >= 2 }?.let { readU16(it.data) }
    }
}
