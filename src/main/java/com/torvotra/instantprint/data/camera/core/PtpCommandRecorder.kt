/*
 * Records each executed command with its result as a PtpCommandLogData, numbering entries within a
 * session. It keeps a bounded in-memory history and passes every entry to the sink. begin resets
 * the sequence, the tag and the history, while end resets only the sequence.
 */
package com.torvotra.instantprint.data.camera.core

class PtpCommandRecorder(
    private val sink: (PtpCommandLogData) -> Unit = {},
    private val maxEntries: Int = 500,
) {
    private val entries = ArrayDeque<PtpCommandLogData>()
    private var seq = 0
    private var tag = "default"

    fun begin(sessionTag: String) {
        tag = sessionTag
        seq = 0
        entries.clear()
    }

    fun end() {
        seq = 0
    }

    fun record(command: PtpCommand, result: PtpResult) {
        // The first record after begin or end gets seq 1.
        seq += 1
        val data = PtpCommandLogData(
            seq = seq,
            name = command.name,
            opcode = command.opcode,
            params = command.params.toList(),
            outDataLen = command.outData?.size ?: 0,
            io = result.io.name,
            responseCode = result.responseCode,
            responseParams = result.responseParams.toList(),
            elapsedMs = result.elapsedMs,
            timestampMs = System.currentTimeMillis(),
            sessionTag = tag,
        )
        entries.addLast(data)
        // Keep only the most recent maxEntries records
        while (entries.size > maxEntries) {
            entries.removeFirst()
        }
        sink(data)
    }

    fun dump(): List<PtpCommandLogData> = entries.toList()

    // Counts only the retained entries whose io name is not OK, so failures already dropped by the
    // cap are not included.
    fun failureCount(): Int = entries.count { it.io != "OK" }
}
