/*
 * Describes one PTP operation to run: its name, opcode, parameters, optional outgoing data,
 * whether a data-in phase is expected, retry behaviour and optional timeout. The secondary
 * constructor takes the first non-null value among each field's alternative spellings. When none
 * is given it falls back to an empty name, opcode 0, no params, no outData, false and RETRY.
 * Equality and hashing compare the arrays by content and cover only name, opcode, params and
 * outData.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Copy and componentN still come from the data class, but its generated equals and hashCode are
 * replaced below.
 */
data class PtpCommand(
    val name: String,
    val opcode: Int,
    val params: IntArray = intArrayOf(),
    val outData: ByteArray? = null,
    val expectData: Boolean = false,
    val retryType: ActionRetryType = ActionRetryType.RETRY,
    val timeoutMs: Int? = null,
) {
    /**
     * The command builders name these fields in several ways (type/label/commandName for name,
     * operation/operationCode/opCode/code for opcode, …); this constructor takes each spelling.
     */
    constructor(
        name: String? = null, type: String? = null, label: String? = null, commandName: String? = null,
        opcode: Int? = null, operation: Int? = null, operationCode: Int? = null, opCode: Int? = null, code: Int? = null,
        params: IntArray? = null, parameter: IntArray? = null, parameters: IntArray? = null,
        outData: ByteArray? = null, data: ByteArray? = null, dataOut: ByteArray? = null, sendData: ByteArray? = null,
        writeData: ByteArray? = null, dataToWrite: ByteArray? = null,
        expectData: Boolean? = null, isReceiveData: Boolean? = null, isDataIn: Boolean? = null, hasDataIn: Boolean? = null,
        dataIn: Boolean? = null, expectDataPhase: Boolean? = null, needsDataDownload: Boolean? = null,
        retryType: ActionRetryType? = null, actionRetryType: ActionRetryType? = null,
        timeoutMs: Int? = null, timeoutMillis: Int? = null,
    ) : this(
        name = name ?: type ?: label ?: commandName ?: "",
        opcode = opcode ?: operation ?: operationCode ?: opCode ?: code ?: 0,
        params = params ?: parameter ?: parameters ?: intArrayOf(),
        outData = outData ?: data ?: dataOut ?: sendData ?: writeData ?: dataToWrite,
        expectData = expectData ?: isReceiveData ?: isDataIn ?: hasDataIn ?: dataIn ?: expectDataPhase
            ?: needsDataDownload ?: false,
        retryType = retryType ?: actionRetryType ?: ActionRetryType.RETRY,
        timeoutMs = timeoutMs ?: timeoutMillis,
    )

    /**
     * expectData, retryType and timeoutMs are not compared, so commands that differ only in those
     * fields are equal. hashCode uses the same four fields so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PtpCommand) return false
        return name == other.name &&
            opcode == other.opcode &&
            params.contentEquals(other.params) &&
            outData.contentEquals(other.outData)
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + opcode
        result = 31 * result + params.contentHashCode()
        // A null outData hashes as 0, which matches contentEquals treating two nulls as equal.
        result = 31 * result + (outData?.contentHashCode() ?: 0)
        return result
    }
}
