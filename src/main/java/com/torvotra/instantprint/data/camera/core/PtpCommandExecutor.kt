package com.torvotra.instantprint.data.camera.core

interface PtpCommandExecutor {
    suspend fun execute(command: PtpCommand): PtpResult

    /**
     * By default both calls do nothing, so simple executors need not override them.
     */
    fun resetTransactionId(value: Int = 1) {}

    suspend fun recoverPipeSoft(reason: String): String = ""
}
