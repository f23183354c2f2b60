/*
 * Records runtime messages in three places: a capped in-memory list for the UI, a timestamped line
 * in SystemLogFile, and Logcat. Logs from outside the view model arrive through onAppLog and take
 * the same path.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.util.Log
import com.torvotra.instantprint.data.model.LogEntry
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.util.SystemLogFile
import kotlinx.coroutines.flow.update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 界面日志列表最多保留的条数，超出丢弃最早的
private const val MAX_LOG_ENTRIES = 500

/**
 * 追加一条运行日志：进入界面日志列表 [MainViewModel.logs]，同时写入系统日志文件（日志上传读取的就是它）。
 */
fun MainViewModel.addLog(message: String, type: LogType = LogType.INFO) {
    val entry = LogEntry(message, type = type)
    // update retries until its compare-and-set succeeds, so concurrent calls keep every entry.
    // Once 500 entries are held, each new one drops the oldest.
    _logs.update { (it + entry).takeLast(MAX_LOG_ENTRIES) }
    val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(entry.timestamp))
    SystemLogFile.append(getApplication<Application>(), "$time [${type.name}] $message")
    Log.i("MainViewModel", "[${type.name}] $message")
}

/** 清空界面日志列表（系统日志文件不动）。 */
internal fun MainViewModel.clearLogs() {
    _logs.value = emptyList()
}

/** [com.torvotra.instantprint.util.AppLogger] 的回调：非 ViewModel 代码打的日志同样进入日志列表。 */
internal fun MainViewModel.onAppLog(message: String, type: LogType) = addLog(message, type)
