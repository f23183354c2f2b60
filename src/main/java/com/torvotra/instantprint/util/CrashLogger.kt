/*
 * Writes crash and serious-error reports to SystemLogFile. install puts a default
 * uncaught-exception handler in front of whichever handler was set before. On a crash it records a
 * banner block with thread, exception, process and device details plus the trimmed stack trace,
 * then passes the throwable on unchanged. recordFatal writes a shorter block for errors a caller
 * has already caught. Both trim the trace to the first 80 non-blank lines, so deep cause chains
 * are cut off.
 */
package com.torvotra.instantprint.util

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 设备端崩溃 / 严重错误记录器。
 *
 * 两条覆盖路径，全部写入 [SystemLogFile]：
 *  - [install]：安装默认未捕获异常处理器，捕获主线程 / 任意子线程的崩溃。
 *    不吞异常——记录完成后交还原 handler，
 *    只是把崩溃现场落盘（进程被杀前一刻）。
 *  - [recordFatal]：「已被捕获但会导致流程中断」的严重错误主动落盘。
 *
 * 落盘本身用 runCatching 兜底——记录器绝不能在崩溃处理路径上再抛异常。
 */
object CrashLogger {

    private const val MAX_STACK_LINES = 80

    /**
     * 安装全局未捕获异常处理器。
     */
    fun install(context: Context) {
        val appContext = context.applicationContext
        // This is captured before replacing the handler, so the crash can be handed on afterwards.
        // If none was set, nothing runs after recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { recordCrash(appContext, thread, throwable) }
            // 交还原 handler，不吞异常。
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun recordCrash(context: Context, thread: Thread, throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
            .toString()
            .lineSequence()
            .filter { it.isNotBlank() }
            .take(MAX_STACK_LINES)
            .toList()
        val lines = buildList {
            add("████ 崩溃 ████")
            add("线程: ${thread.name}")
            add("异常: ${throwable.javaClass.name}")
            add("消息: ${throwable.message ?: "(无)"}")
            add("进程: pid=${android.os.Process.myPid()} 线程=${Thread.currentThread().name}")
            add("设备: ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT})")
            addAll(trace.map { "  $it" })
            add("████ 崩溃结束 ████")
        }
        // The whole block goes out in one appendAll call, unlike recordFatal, which appends line
        // by line.
        SystemLogFile.appendAll(context, lines)
    }

    /**
     * 主动记录一条已捕获的严重错误。
     * 此处只负责把现场落盘便于原因排查。
     */
    fun recordFatal(context: Context, tag: String, throwable: Throwable) {
        // One runCatching covers every write, so a failure midway leaves a partial block on disk
        // and is not rethrown.
        runCatching {
            val appContext = context.applicationContext
            val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                .toString()
                .lineSequence()
                .filter { it.isNotBlank() }
                .take(MAX_STACK_LINES)
            SystemLogFile.append(appContext, "████ 严重错误($tag) ████")
            trace.forEach { SystemLogFile.append(appContext, "  $it") }
            SystemLogFile.append(appContext, "████ 严重错误结束 ████")
        }
    }
}
