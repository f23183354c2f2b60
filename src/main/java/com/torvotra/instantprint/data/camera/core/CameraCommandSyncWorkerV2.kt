/*
 * Sends PTP commands to a USB camera one at a time and returns a result for each. execute moves to
 * the IO dispatcher and refuses with LEASE_HELD while the arbiter's owner differs from this
 * worker's owner. Otherwise it runs one or two attempts under a mutex, each attempt with a fresh
 * transaction id. executeOnce writes the command block and any data block, then reads the response
 * through PtpTransactionInPhase.receive. Between failed attempts it clears endpoint halts on a
 * stall, or drains bulk-in when recoverBeforeRetry is set, and for opcode 0x1009 it may return
 * salvaged bytes as a success. recoverPipeSoft takes the same mutex, so a soft recovery never
 * overlaps a command that is running.
 */
package com.torvotra.instantprint.data.camera.core

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CameraCommandSyncWorkerV2(
    private val device: PtpUsbDeviceV2,
    private val owner: PtpUsbArbiter.Owner = PtpUsbArbiter.Owner.NONE,
    private val recoverBeforeRetry: Boolean = false,
    private val log: (String) -> Unit = {},
) : PtpCommandExecutor {

    // The next attempt uses this value as its tid, and each attempt increments it afterwards.
    override fun resetTransactionId(value: Int) {
        transactionId.set(value)
    }

    // Waits for any running command through commandMutex, and turns a recovery exception into the
    // returned message instead of throwing it.
    override suspend fun recoverPipeSoft(reason: String): String = withContext(Dispatchers.IO) {
        commandMutex.withLock {
            runCatching { device.recoverPipes(reason = reason, resetToggle = false) }
                .getOrElse { "软恢复异常（已忽略）: ${it.message}" }
        }
    }

    override suspend fun execute(command: PtpCommand): PtpResult = withContext(Dispatchers.IO) {
        // Checked before queueing on the mutex, so a command never waits behind others when the
        // channel is already held; tid -1 marks that nothing was sent.
        if (leaseLost()) {
            return@withContext PtpResult(
                command = command,
                transactionId = -1,
                io = UsbIoResultEnum.LEASE_HELD,
                error = "通道已被 ${PtpUsbArbiter.owner.value} 独占，本命令未下发",
            )
        }
        commandMutex.withLock {
            // Checked again because the arbiter's owner can change while this command waits for
            // the lock.
            if (leaseLost()) {
                return@withContext PtpResult(
                    command = command,
                    transactionId = -1,
                    io = UsbIoResultEnum.LEASE_HELD,
                    error = "排队期间通道被 ${PtpUsbArbiter.owner.value} 独占，本命令未下发",
                )
            }
            val overallStart = System.currentTimeMillis()
            // RETRY allows two attempts and every other retry type allows one.
            val retryCount = if (command.retryType == ActionRetryType.RETRY) 2 else 1
            var lastResult: PtpResult? = null
            var attemptTid = -1
            for (attempt in 1..retryCount) {
                // A new id is taken for each attempt: starting from 1, a retried command uses 1
                // and then 2, and the next command gets 3.
                attemptTid = transactionId.getAndIncrement()
                val result = executeOnce(command, attemptTid)
                lastResult = result
                if (result.isSuccess) return@withContext result

                // The second failed attempt still logs here, and the loop ends after it whatever
                // this flag says.
                val isRetryable = command.retryType == ActionRetryType.RETRY && result.io.isRetryable
                log(
                    "[${command.name}] tid=$attemptTid attempt=$attempt/$retryCount io=${result.io} resp=${
                        result.responseCode?.let { "0x" + it.toString(16) } ?: "-"
                    } elapsed=${System.currentTimeMillis() - overallStart}ms retry=$isRetryable" +
                        " op=0x${command.opcode.toString(16)} params=${command.params.joinToString(",", "[", "]")} out=${command.outData?.size ?: 0}B" +
                        (result.error?.let { " err=$it" } ?: ""),
                )
                if (!isRetryable) {
                    // Before giving up after a timeout or unknown error, leftover bulk-in bytes
                    // are drained so that they are not left in front of later commands.
                    if (recoverBeforeRetry && (result.io == UsbIoResultEnum.TIMEOUT || result.io == UsbIoResultEnum.UNKNOWN)) {
                        val drained = device.drainBulkInDeep(
                            reason = "${command.name} 放弃前收尾",
                        )
                        log("[${command.name}] 不重试但先收尾: 丢弃 ${drained}B（否则残留会让后面每条命令继续被相机 NAK）")
                    }
                    return@withContext result
                }

                // 0x1009 = GetObject: try to rescue object bytes left in the pipe
                if (recoverBeforeRetry && command.opcode == 0x1009 && result.data.isEmpty()) {
                    val detail = result.error
                    // Salvage is tried only when the error text has one of these two prefixes.
                    if (detail != null && (detail.startsWith("read failed") || detail.startsWith("timeout waiting response"))) {
                        val salvaged = device.salvageObjectBytes(
                            reason = "${command.name} 第 $attempt 次失败后",
                        )
                        if (salvaged != null) {
                            // The salvaged bytes are reported as an OK response, carrying the
                            // failed attempt's tid and the time measured from the first attempt.
                            return@withContext PtpResult(
                                command = command,
                                transactionId = attemptTid,
                                io = UsbIoResultEnum.OK,
                                // 0x2001 = PTP response OK
                                responseCode = 0x2001,
                                data = salvaged,
                                elapsedMs = System.currentTimeMillis() - overallStart,
                                error = null,
                            )
                        }
                    }
                }
                when (result.io) {
                    UsbIoResultEnum.STALL -> {
                        val inAddr = device.bulkInAddress
                        val outAddr = device.bulkOutAddress
                        // Both bulk endpoints are cleared, whichever one stalled.
                        val inCleared = device.clearHalt(inAddr)
                        val outCleared = device.clearHalt(outAddr)
                        log("[${command.name}] STALL => clearHalt IN=$inCleared OUT=$outCleared")
                    }
                    UsbIoResultEnum.TIMEOUT, UsbIoResultEnum.UNKNOWN -> {
                        if (recoverBeforeRetry) {
                            val drained = device.drainBulkInDeep(
                                reason = "${command.name} 第 $attempt 次失败后收尾",
                            )
                            log("[${command.name}] 重试前排空收尾: 丢弃 ${drained}B（不清 halt、不复位端点）⇒ 下一次重发才有机会被相机接受")
                        }
                    }
                    else -> Unit
                }
            }
            // Reached only when every attempt failed without returning; lastResult is then set,
            // and the fallback is used only if the loop ran zero times.
            lastResult ?: PtpResult(command, transactionId = -1, io = UsbIoResultEnum.UNKNOWN, error = "no attempt")
        }
    }

    private fun executeOnce(command: PtpCommand, tid: Int): PtpResult {
        val start = System.currentTimeMillis()
        if (!device.isOpen) {
            return PtpResult(command, tid, UsbIoResultEnum.DISCONNECTED, error = "device not open")
        }
        // A command without its own timeout waits up to 30000 ms.
        val timeoutMs: Int = command.timeoutMs ?: 30000
        // The command-block write is capped at 1000 ms in recovery mode and at 2500 ms otherwise;
        // a 500 ms command timeout stays at 500.
        val bulkOutTimeoutMs: Int = min(timeoutMs, if (recoverBeforeRetry) 1000 else 2500)
        val cmdBlock = PtpCodec.encodeCommand(command.opcode, tid, command.params)
        val cmdRes = device.bulkOut(cmdBlock, bulkOutTimeoutMs)
        if (cmdRes.result != UsbIoResultEnum.OK) {
            return PtpResult(command, tid, cmdRes.result, elapsedMs = System.currentTimeMillis() - start, error = "command write failed: ${cmdRes.result}")
        }
        val outData = command.outData
        // An empty outData array skips the data phase, the same as null.
        if (outData != null && outData.isNotEmpty()) {
            val dataBlock = PtpCodec.encodeData(command.opcode, tid, outData)
            val dataRes = device.bulkOut(dataBlock, timeoutMs)
            if (dataRes.result != UsbIoResultEnum.OK) {
                return PtpResult(command, tid, dataRes.result, elapsedMs = System.currentTimeMillis() - start, error = "data write failed: ${dataRes.result}")
            }
        }
        // Each read asks for up to 524288 bytes with the full command timeout, and the response
        // must carry this attempt's tid.
        val out = PtpTransactionInPhase.receive(
            read = { device.bulkIn(524288, timeoutMs) },
            expectedTid = tid,
            log = { log("[${command.name}] $it") },
        )
        return PtpResult(
            command = command,
            transactionId = tid,
            io = out.io,
            responseCode = out.responseCode,
            responseParams = out.responseParams,
            data = out.data,
            elapsedMs = System.currentTimeMillis() - start,
            error = out.error,
        )
    }
    // Time of the last gate log line, used to limit that message to one every two seconds.
    private var lastLeaseBlockedAt = 0L

    private val commandMutex = Mutex()
    private val transactionId = AtomicInteger(1)

    private fun leaseLost(): Boolean {
        // NONE disables the gate entirely.
        if (owner == PtpUsbArbiter.Owner.NONE) return false
        val current = PtpUsbArbiter.owner.value
        if (current == owner) return false

        val now = System.currentTimeMillis()
        // Blocks at 0 ms and 1500 ms produce one log line, and a block at 2500 ms logs again.
        if (now - lastLeaseBlockedAt > 2_000L) {
            lastLeaseBlockedAt = now
            log("[通道闸门] 命令暂缓下发：当前持有=$current / 本通道=$owner（非故障，" +
                "${PtpUsbArbiter.lastChangeReason}）")
        }
        return true
    }

    fun close() {
    }
}
