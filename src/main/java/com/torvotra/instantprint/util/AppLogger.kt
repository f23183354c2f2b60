/*
 * Forwards log messages to whichever callback was attached last. The volatile field lets every
 * thread see attach and detach, and messages logged while nothing is attached are dropped.
 */
package com.torvotra.instantprint.util

import com.torvotra.instantprint.data.model.LogType

/**
 * 应用日志门面
 *
 * 非 Composable 代码（ViewModel / Util）也能直接打日志：
 * 通过 [attach] 绑定回调，通过 [detach] 清理。
 * 未绑定时 [log] 静默丢弃。
 */
object AppLogger {

    @Volatile
    private var callback: ((String, LogType) -> Unit)? = null

    /**
     * Replaces any earlier callback, so only one receiver exists at a time.
     */
    fun attach(callback: (String, LogType) -> Unit) {
        this.callback = callback
    }

    fun detach() {
        callback = null
    }

    fun log(message: String, type: LogType = LogType.INFO) {
        callback?.invoke(message, type)
    }

    fun i(message: String) = log(message, LogType.INFO)
    fun s(message: String) = log(message, LogType.SUCCESS)
    fun w(message: String) = log(message, LogType.WARNING)
    fun e(message: String) = log(message, LogType.ERROR)
}
