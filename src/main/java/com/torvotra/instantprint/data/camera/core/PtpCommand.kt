package com.torvotra.instantprint.data.camera.core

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
     * Arrays are compared by content; expectData, retryType and timeoutMs do not affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PtpCommand) return false
        return name == other.name &&
            opcode == other.opcode &&
            params.contentEquals(other.params) &&
            (outData?.contentEquals(other.outData ?: byteArrayOf()) ?: (other.outData == null))
    }

    /**
     * Hashes the same fields equals compares, keeping both consistent.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + opcode
        result = 31 * result + params.contentHashCode()
        result = 31 * result + (outData?.contentHashCode() ?: 0)
        return result
    }
}
