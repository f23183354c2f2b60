/*
 * Wraps another executor so that each executed command and its result are recorded and then passed
 * to a callback. Transaction-id resets and soft pipe recovery go straight to the wrapped session
 * and are not recorded.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * [PtpCommandExecutor] 装饰器：把真实会话包起来，每条命令执行后交给
 * [PtpCommandRecorder] 记录，并回调 onResult。
 *
 * 底下会话抛错则透传（异常语义原样保留）。
 */
class RecordingPtpExecutor(
    private val delegate: PtpCommandExecutor,
    private val recorder: PtpCommandRecorder,
    private val onResult: (PtpResult) -> Unit = {},
) : PtpCommandExecutor {

    override suspend fun execute(command: PtpCommand): PtpResult {
        val result = delegate.execute(command)
        // If delegate.execute throws, neither the recorder nor onResult runs for that command.
        recorder.record(command, result)
        onResult(result)
        return result
    }

    override fun resetTransactionId(value: Int) {
        delegate.resetTransactionId(value)
    }

    override suspend fun recoverPipeSoft(reason: String): String =
        delegate.recoverPipeSoft(reason)
}
