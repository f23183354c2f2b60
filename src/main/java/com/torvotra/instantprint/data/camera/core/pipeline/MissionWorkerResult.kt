package com.torvotra.instantprint.data.camera.core.pipeline

/**
 * 一次阶段执行的结果。
 *
 * @param success    是否执行成功
 * @param error      失败原因
 * @param retryable  失败是否值得按策略重试（false → 直接终态失败，不再排重试）
 */
data class MissionWorkerResult(
    val success: Boolean,
    val error: String? = null,
    val retryable: Boolean = true,
) {
    companion object {
        fun ok() = MissionWorkerResult(success = true)
        /**
         * retryable defaults to true, so a plain fail is retried until maxAttempts is reached.
         * Pass false for errors that will not recover.
         */
        fun fail(error: String, retryable: Boolean = true) =
            MissionWorkerResult(success = false, error = error, retryable = retryable)
    }
}
