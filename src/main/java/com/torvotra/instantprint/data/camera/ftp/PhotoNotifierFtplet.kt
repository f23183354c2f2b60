/*
 * Hooks into the Apache FtpServer session lifecycle to log diagnostics, report login state and
 * hand off finished uploads. onConnect counts the session, creates its SessionStat and may replace
 * a wildcard passive-mode address with the local LAN IP. beforeCommand stamps the start time of
 * STOR/STOU/APPE into transferStartAt; afterCommand logs the command, turns the PASS reply into a
 * connected flag and folds the transfer timing into that session's SessionStat. The upload-end
 * hooks resolve the file under ftpRootDir, require it to stay inside the root and look like a
 * complete JPEG, and only then call onFileUploaded, deleting broken files. onDisconnect removes
 * both per-session map entries, logs a summary and reports disconnected once the session count
 * reaches zero.
 */
package com.torvotra.instantprint.data.camera.ftp

import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpReply
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.impl.ServerDataConnectionFactory

/**
 * Commands in this set are logged even on success; any other command is logged only when its reply
 * code is 400 or higher.
 */
private val KEY_FTP_COMMANDS = setOf(
    "USER", "PASS", "PASV", "EPSV", "PORT", "EPRT",
    "LIST", "MLSD", "NLST", "STOR", "STOU", "APPE", "RETR",
    "CWD", "PWD", "CDUP", "SIZE", "TYPE",
    "RNFR", "RNTO", "DELE", "MKD", "RMD",
    "REST", "ABOR", "QUIT",
)

/**
 * 监听 FTP 上传完成事件，并在每次上传后回调新文件。
 *
 * 1. onConnect：用 session.clientAddress 识别本机自检；会话本地地址为空或通配地址时，
 *    改用本机局域网 IP 作为被动模式地址（自愈）。
 * 2. beforeCommand / afterCommand：记录关键命令日志、登录结果，以及每次上传的耗时/速率/空档统计。
 * 3. 上传完成：从 FTP 虚拟路径找到物理文件后，先做一次"快速 JPEG 校验"，
 *    损坏/截断直接丢弃删除；只有完整文件才触发回调。
 */
class PhotoNotifierFtplet(
    private val ftpRootDir: File,
    private val onFileUploaded: (File) -> Unit,
    /**
     * 客户端连接状态回调（true=PASS 得到 230 登录成功，false=登录失败或已断开）。
     * 该回调在 afterCommand / onDisconnect 线程上调用。
     */
    private val onClientConnected: ((Boolean) -> Unit)? = null,
    /** 日志回调：把 FTP 服务器侧的连接/重连/上传诊断信息交给界面展示给用户 */
    private val onLog: ((String) -> Unit)? = null,
    /**
     * 取本机当前局域网 IP（供会话本地地址为通配地址时自愈被动模式地址）。
     * 为 null 时跳过自愈但日志仍打印。
     * 取 IP 失败/未就绪应返回 null，此时不改动地址（保持原 PASV 行为）。
     */
    private val localIpProvider: (() -> String?)? = null
) : DefaultFtplet() {

    /** 当前活跃 FTP 会话数，用于连入/断开日志。 */
    private val activeSessions = AtomicInteger(0)

    // --- 连接/传输诊断统计（由 afterCommand 在传输线程写入，onDisconnect 读取汇总）---
    /** 按会话累计的连接级统计：用于断开时输出"本次连接"汇总 */
    private val sessionStats = ConcurrentHashMap<UUID, SessionStat>()

    /** STOR/STOU/APPE 开始时刻，配对 afterCommand 算每次传输耗时 */
    private val transferStartAt = ConcurrentHashMap<UUID, Long>()

    /** 单次 FTP 客户端连接（一次 onConnect→onDisconnect）的累计计数 */
    private class SessionStat {
        /** 连接建立时刻（SystemClock.uptimeMillis），算"首张延迟/连接总时长" */
        val connectAtMs: Long = SystemClock.uptimeMillis()
        // 0 means no transfer has ended yet in this connection, which recordTransferStat turns
        // into a gap of -1 for the next upload.
        var lastTransferEndAtMs: Long = 0L
        var firstTransferAtMs: Long = 0L
        // Counts only uploads answered with a 2xx code; every other reply increments failed
        // instead, and both outcomes move lastTransferEndAtMs forward.
        var transfers: Int = 0
        var failed: Int = 0
        // Summed from the file size seen in the FTP view after each successful upload, not from
        // bytes counted on the wire.
        var bytes: Long = 0L
        /** 各次传输真实耗时之和（ms） */
        var busyMs: Long = 0L
        /** 各次传输之间的空档之和（ms）＝ 相机侧等待/重连的合计时间 */
        var gapMs: Long = 0L
    }

    // The counter is incremented here unconditionally and decremented in onDisconnect, so the two
    // hooks must stay paired for the final "not connected" callback to fire.
    override fun onConnect(session: FtpSession?): FtpletResult {
        // 计数要在自检/日志之前做，确保无论自检成功与否都准确
        val currentSessions = activeSessions.incrementAndGet()
        // Creating the stat here fixes connectAtMs to the connect moment; if recordTransferStat
        // has to create it lazily, the first-photo delay comes out non-positive and is left out of
        // the log.
        runCatching {
            val sessionId = session?.sessionId
            if (session != null && sessionId != null) sessionStats[sessionId] = SessionStat()
        }
        try {
            // 用 session.clientAddress 判断是否为本机自检
            val client = try {
                session?.clientAddress?.address?.hostAddress
            } catch (e: Exception) {
                null
            }
            // Loopback detection only changes the log label; a loopback session is otherwise
            // handled like any other.
            val isLoopback = try {
                session?.clientAddress?.address?.isLoopbackAddress == true
            } catch (e: Exception) {
                false
            }

            val serverSocket = try {
                session?.serverAddress
            } catch (e: Exception) {
                null
            }
            val serverAddr = serverSocket?.address?.hostAddress
            val port = serverSocket?.port

            onLog?.invoke("FTP 客户端连入: ${client ?: "?"}${if (isLoopback) "（本机自检）" else ""} → 本机会话地址 [$serverAddr]:$port（当前会话数 $currentSessions）")

            // 【自愈：被动模式地址】会话本地地址为空或通配地址时，改用本机局域网 IP 作为 PASV 地址
            if (serverAddr.isNullOrEmpty() || serverAddr == "0.0.0.0" || serverAddr == "::") {
                val realLocalIp = try {
                    localIpProvider?.invoke()
                } catch (e: Exception) {
                    null
                }
                // The provider's answer is ignored when empty, equal to the literal 未知IP, or the
                // IPv4 wildcard, so the session keeps its original passive address.
                if (!realLocalIp.isNullOrEmpty() && realLocalIp != "未知IP" && realLocalIp != "0.0.0.0") {
                    val dcf = session?.dataConnection
                    // Only this factory type offers setServerControlAddress; with any other
                    // factory type nothing is changed and no log line is written.
                    if (dcf is ServerDataConnectionFactory) {
                        // A value that cannot be parsed throws here, and the outer catch absorbs
                        // it so the connection still proceeds.
                        val addr = InetAddress.getByName(realLocalIp)
                        dcf.setServerControlAddress(addr)
                        onLog?.invoke("被动模式地址自愈: 会话本地地址为通配地址，已改用 $realLocalIp（否则 PASV 会把不可达地址发给相机）")
                    }
                }
            }
        } catch (_: Exception) {
            // 诊断日志与地址自愈失败不影响连接本身
        }
        // 此处不切"已连接"状态：onConnect 早于相机 USER/PASS，握手未完成。
        // 真正置绿由 PASS 的 230 响应完成，见 driveClientConnectedState。
        return FtpletResult.DEFAULT
    }

    /**
     * 【精准命令级诊断拦截】命令执行前：标记传输起点，供 afterCommand 算本次耗时。
     */
    override fun beforeCommand(session: FtpSession?, request: FtpRequest?): FtpletResult {
        // Only upload commands are stamped; a later upload command in the same session overwrites
        // the stamp before afterCommand consumes it.
        runCatching {
            val cmd = request?.command?.uppercase(Locale.US) ?: return@runCatching
            if ((cmd == "STOR" || cmd == "STOU" || cmd == "APPE") && session != null) {
                session.sessionId?.let { transferStartAt[it] = SystemClock.uptimeMillis() }
            }
        }
        return try {
            // A null result from the superclass becomes DEFAULT, and so does any exception, so the
            // command always continues.
            super.beforeCommand(session, request) ?: FtpletResult.DEFAULT
        } catch (e: Exception) {
            FtpletResult.DEFAULT
        }
    }

    /**
     * 【精准命令级诊断拦截】命令执行后：
     *   1) 记录关键命令与实时日志（命令/参数/响应码）
     *   2) 在 PASS 后根据 230 判定登录成功，驱动 onClientConnected 切"已连接"
     *   3) STOR/STOU/APPE 传输完成后，记录单张耗时/速率/空档
     */
    override fun afterCommand(session: FtpSession?, request: FtpRequest?, reply: FtpReply?): FtpletResult {
        // The three steps share one runCatching in this order, so an exception while logging also
        // skips the connection-state update and the transfer statistics for this command.
        runCatching {
            logCommand(request, reply)
            driveClientConnectedState(request, reply)
            recordTransferStat(session, request, reply)
        }
        return try {
            super.afterCommand(session, request, reply) ?: FtpletResult.DEFAULT
        } catch (e: Exception) {
            FtpletResult.DEFAULT
        }
    }

    /** 只记关键命令与异常响应，避免刷屏 */
    private fun logCommand(request: FtpRequest?, reply: FtpReply?) {
        if (onLog == null || request == null) return
        val cmd = request.command?.uppercase(Locale.US) ?: return
        val arg = request.argument?.trim().orEmpty()
        // A missing reply yields code 0, which is below 400, so that command is logged only if it
        // is in KEY_FTP_COMMANDS.
        val code = reply?.code ?: 0
        val msg = reply?.message?.trim().orEmpty()

        // Example: FEAT answered 211 is dropped, FEAT answered 502 is logged with the failure tag,
        // and STOR answered 226 is logged with the plain tag.
        val isError = code >= 400
        val isKey = cmd in KEY_FTP_COMMANDS
        if (!isError && !isKey) return

        // PASS 只输出长度，避免暴露密码内容；其余原样输出参数
        val argOut = when {
            // Example: PASS with a six-character argument prints " ****(len=6)".
            cmd == "PASS" -> " ****(len=${arg.length})"
            arg.isNotEmpty() -> " $arg"
            else -> ""
        }
        val tag = if (isError) "[FTP 失败] " else "[FTP] "
        onLog.invoke("$tag$cmd$argOut → $code $msg")
    }

    /**
     * 用 PASS 的响应作为真实连接态：230 视为已连接，其余（如 530）视为未连接。
     */
    private fun driveClientConnectedState(request: FtpRequest?, reply: FtpReply?) {
        if (request?.command?.uppercase(Locale.US) != "PASS") return
        // Any PASS reply other than 230, including a missing reply, reports false at once,
        // whatever the state of other sessions.
        onClientConnected?.invoke(reply?.code == FtpReply.REPLY_230_USER_LOGGED_IN)
    }

    /**
     * 传输统计：STOR/STOU/APPE 从开始到响应码之间的耗时视为单张传输时间，
     * 据此计算速率与张间空档，并按会话累计。
     */
    private fun recordTransferStat(session: FtpSession?, request: FtpRequest?, reply: FtpReply?) {
        val cmd = request?.command?.uppercase(Locale.US) ?: return
        if ((cmd != "STOR" && cmd != "STOU" && cmd != "APPE") || session == null) return
        val sid = session.sessionId ?: return

        val now = SystemClock.uptimeMillis()
        // beforeCommand 应该已记过起点；若没记到（防御），就退化为"耗时≈1ms"
        val start = transferStartAt.remove(sid) ?: now
        val code = reply?.code ?: 0
        // Falls back to a fresh SessionStat when none was stored on connect; its connectAtMs is
        // then the current time.
        val stat = sessionStats[sid] ?: SessionStat().also { sessionStats[sid] = it }

        // lastTransferEndAt 在"本次开始前"快照一份算空档；后面才更新，避免第2张起算成自己
        val prevEnd = stat.lastTransferEndAtMs
        // Clamped to at least 1 ms so the rate division below never divides by zero.
        val duration = (now - start).coerceAtLeast(1L)
        val fileName = request.argument?.trim().orEmpty()
        val size = runCatching {
            // The size is read back from the file as it now stands in the FTP view, so for APPE it
            // is the whole file length rather than the appended part; any lookup failure counts as
            // 0.
            session.fileSystemView?.getFile(fileName)?.size ?: 0L
        }.getOrDefault(0L)
        // 空档 = 本次开始 − 上次结束；本连接首次传输记为 -1
        val gap = if (prevEnd > 0L) start - prevEnd else -1L

        val isFirst = stat.transfers == 0
        // Example: connected at 1000 ms and the first upload started at 4200 ms, so firstDelay is
        // 3200 ms; isFirst stays true after failed attempts because transfers counts only
        // successes.
        val firstDelay = if (isFirst) start - stat.connectAtMs else 0L
        if (isFirst) stat.firstTransferAtMs = start

        // On failure the gap is not added to gapMs, but lastTransferEndAtMs still moves, so the
        // next gap is measured from the end of the failed attempt.
        if (code in 200..299) {
            val mib = size / 1_048_576.0
            // Example: 5,242,880 bytes is 5.0 MiB; over 2500 ms that gives 5.0 × 1000 / 2500 =
            // 2.00 MB/s, above the 1 MB/s warning threshold.
            val mbps = mib * 1000.0 / duration   // MB/s = MiB × 1000 / 耗时(ms)
            stat.transfers++
            stat.bytes += size
            stat.busyMs += duration
            if (gap >= 0) stat.gapMs += gap
            stat.lastTransferEndAtMs = now

            val slowHint = if (mbps < 1.0) "  ⚠ 低于 1MB/s：相机发送速率或无线链路受限" else ""
            val filePos = if (isFirst && firstDelay > 0L) "，连接→首张 ${firstDelay}ms" else ""
            val gapText = if (gap >= 0) "${fmt1(gap / 1000.0)}" else "-"
            onLog?.invoke(
                "[FTP 速率] $fileName ${fmt1(mib)}MB / ${fmt2(duration / 1000.0)}s = ${fmt2(mbps)}MB/s" +
                    "（本次连接第 ${stat.transfers} 张，距上张空档 ${gapText}s$filePos）$slowHint"
            )
        } else {
            // 传输未正常完成：计入失败次数
            stat.failed++
            stat.lastTransferEndAtMs = now
            // The received size uses integer division by 1024, so anything under 1024 bytes prints
            // as 0KB.
            onLog?.invoke(
                "[FTP 速率] $fileName 传输未完成（响应码 $code，已耗时 ${duration}ms，已收 ${size / 1024}KB）" +
                    "——相机侧多表现为「传输中断」"
            )
        }
    }

    // 用 Locale.US 固定一位/两位小数，避免本地化小数点与科学计数法
    private fun fmt1(v: Double) = String.format(Locale.US, "%.1f", v)
    private fun fmt2(v: Double) = String.format(Locale.US, "%.2f", v)

    override fun onLogin(session: FtpSession?, request: FtpRequest?): FtpletResult {
        // 登录成功与否由 PASS 的 230 响应判断，见 driveClientConnectedState。
        return FtpletResult.DEFAULT
    }

    override fun onDisconnect(session: FtpSession?): FtpletResult {
        // The value is clamped at 0 before it is used in the log and in the zero check that
        // triggers the "not connected" callback.
        val remaining = activeSessions.decrementAndGet().coerceAtLeast(0)
        // 取到本次连接的汇总后立即清理，避免残留
        val stat = runCatching {
            session?.sessionId?.let { sessionStats.remove(it) }
        }.getOrNull()
        runCatching { session?.sessionId?.let { transferStartAt.remove(it) } }
        // The summary is logged before the disconnect line, and only when a stat existed for this
        // session.
        runCatching { stat?.let { logSessionSummary(it) }}
        val clientIp = try {
            session?.clientAddress?.address?.hostAddress
        } catch (e: Exception) {
            null
        }
        try {
            onLog?.invoke("FTP 客户端断开: ${clientIp ?: "?"}（当前会话数 $remaining）")
        } catch (_: Exception) {
            // 日志回调异常不影响断开处理
        }
        // 最后一个会话断开才通知"未连接"
        if (remaining == 0) onClientConnected?.invoke(false)
        return FtpletResult.DEFAULT
    }

    /**
     * 本次 FTP 连接的汇总：把"每张耗时"聚合成可量的指标。
     *   ・传输占比低  → 连接时长多被"等"吃掉（重连/登录延迟）
     *   ・平均速率低  → 链路慢
     *   ・没有成功的张数 → 只输出失败次数
     */
    private fun logSessionSummary(stat: SessionStat) {
        // With no successful uploads nothing is logged unless at least one failed, so a session
        // that only logged in and listed files stays silent.
        if (stat.transfers <= 0) {
            if (stat.failed > 0) onLog?.invoke("[FTP 汇总] 本次连接没有成功完成任何一张（失败 ${stat.failed} 次）")
            return
        }
        val connTotal = (SystemClock.uptimeMillis() - stat.connectAtMs).coerceAtLeast(1L)
        // Example: 20 MiB with busyMs 8000 gives 20 × 1000 / 8000 = 2.50 MB/s.
        val avgMbps = if (stat.busyMs > 0) (stat.bytes / 1_048_576.0 * 1000.0) / stat.busyMs else 0.0
        // Integer percentage of the connection time, measured up to this call, that was spent
        // transferring; example: busyMs 3000 of connTotal 10000 gives 30, which picks the waiting
        // verdict.
        val busyRatio = (stat.busyMs * 100 / connTotal).toInt()
        // Branches are checked in order, so a share below 60% wins even when the rate is also low;
        // the low-rate verdict needs at least 60% busy time.
        val verdict = when {
            busyRatio < 60 -> "⇒ 时间主要花在「等」（相机重连/登录握手），不在传输本身"
            avgMbps < 1.0  -> "⇒ 时间主要花在「传」，瓶颈在相机发送端或无线链路（非 App 传输代码）"
            else           -> "⇒ 链路速率正常，若体感仍慢请核对是否为「单通道」限制并发连接"
        }
        onLog?.invoke(
            "[FTP 汇总] 本次连接 ${stat.transfers} 张 / ${fmt1(stat.bytes / 1_048_576.0)}MB / " +
                "纯传输 ${fmt1(stat.busyMs / 1000.0)}s（平均 ${fmt2(avgMbps)}MB/s） / " +
                "张间空档合计 ${fmt1(stat.gapMs / 1000.0)}s / 连接总时长 ${fmt1(connTotal / 1000.0)}s（传输占 $busyRatio%） $verdict"
        )
    }

    override fun onUploadEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
        // Each end hook passes its command name only as the log prefix; all three are handled
        // identically.
        handleUploadFinished(session, request, "STOR")
        return FtpletResult.DEFAULT
    }

    override fun onUploadUniqueEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
        handleUploadFinished(session, request, "STOU")
        return FtpletResult.DEFAULT
    }

    override fun onAppendEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
        handleUploadFinished(session, request, "APPE")
        return FtpletResult.DEFAULT
    }

    /**
     * 上传收尾处理，统一处理 STOR/STOU/APPE 三种命令的上传结束事件：
     * 按参数中的文件名在 FTP 视图中确认文件存在，再找到磁盘上的对应文件；
     * 通过 JPEG 完整性校验才回调 onFileUploaded，损坏文件直接删除。
     */
    private fun handleUploadFinished(session: FtpSession?, request: FtpRequest?, uploadCommand: String) {
        if (session == null || request == null) return

        try {
            // The argument may be relative to the session's working directory; getFile resolves it
            // in the FTP view, and that absolute view path is what gets mapped under ftpRootDir.
            val fileName = request.argument?.trim().orEmpty()
            if (fileName.isEmpty()) {
                onLog?.invoke("[$uploadCommand] 上传结束但文件名为空，已跳过")
                return
            }
            val ftpFile = try {
                session.fileSystemView?.getFile(fileName)
            } catch (e: Exception) {
                null
            }

            // The disk path is built from the file's FTP view path (or the raw argument) relative
            // to ftpRootDir, so the containment check below is what stops it from escaping the root.
            val file = File(ftpRootDir, ftpFile?.absolutePath ?: fileName)
            // A path whose canonical form leaves ftpRootDir is refused here, before the file is
            // checked, passed on or deleted.
            if (!isInsideRoot(file)) {
                onLog?.invoke("[$uploadCommand] 上传结束但路径不在 FTP 根目录内，已跳过: $fileName")
                return
            }
            // If getFile failed, ftpFile is null and only the not-found message is logged, even
            // though the containment check above used the raw argument.
            if (ftpFile != null && ftpFile.isFile) {
                // A missing or zero-length file is only logged; unlike a corrupt JPEG it is not
                // deleted.
                if (!file.exists() || file.length() <= 0L) {
                    onLog?.invoke("[$uploadCommand] 上传结束但磁盘文件不存在或为空: ${file.absolutePath}")
                    return
                }
                // 快速校验 JPEG 完整性：中途断开留下的截断文件直接丢弃
                if (!isValidJpeg(file)) {
                    onLog?.invoke("[$uploadCommand] 坏片检测失败，已丢弃: ${file.name} (${file.length()}B)")
                    runCatching { file.delete() }
                    return
                }
                // The callback runs synchronously inside this try, so an exception it throws is
                // swallowed by the catch below.
                onFileUploaded(file)
            } else {
                onLog?.invoke("[$uploadCommand] 上传结束但未在 FTP 视图中找到文件: $fileName")
            }
        } catch (_: Exception) {
            // 收尾处理失败不影响 FTP 服务
        }
    }

    /** 规范化后判断文件是否仍位于 FTP 根目录之内 */
    private fun isInsideRoot(file: File): Boolean {
        // canonicalFile resolves .. segments and symbolic links on both sides, so a link pointing
        // out of the root is rejected too.
        val rootPath = ftpRootDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        // The separator is appended so a sibling such as /data/ftpx is not accepted for root
        // /data/ftp; the root itself also fails, because its path lacks the trailing separator.
        val prefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
        return targetPath.startsWith(prefix)
    }

    /**
     * 轻量 JPEG 完整性校验：
     *   1. 文件头三字节 = FF D8 FF（SOI 及紧随的标记）。
     *   2. 文件尾至多 64 字节内含 FF D9（EOI）：挡住中途截断的文件。
     * 仅读尾部至多 64 字节 + 头部 3 字节，不整读到内存，大图也近乎零开销；任一异常视为坏片。
     */
    private fun isValidJpeg(file: File): Boolean {
        // Files under 4 bytes are rejected before any read.
        if (!file.isFile || file.length() < 4L) return false
        return try {
            val headOk = file.inputStream().use { input ->
                val header = ByteArray(3)
                var total = 0
                // read may return fewer bytes than requested, so the loop repeats until 3 bytes
                // arrive or the stream ends.
                while (total < 3) {
                    val read = input.read(header, total, 3 - total)
                    if (read <= 0) break
                    total += read
                }
                total == 3 && header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() &&
                    header[2] == 0xFF.toByte()
            }
            if (!headOk) return false

            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                // Length is read again from this handle, since the file is opened a second time
                // here.
                if (length < 4L) return false
                // Example: a 10-byte file gives a 10-byte tail read from offset 0; a 2 MB file
                // reads only its last 64 bytes.
                val tail = ByteArray(minOf(64L, length).toInt())
                raf.seek(length - tail.size)
                raf.readFully(tail)
                // 尾部必须存在 FF D9（EOI），否则判定为截断
                ((0..tail.size - 2).any { index ->
                    tail[index] == 0xFF.toByte() && tail[index + 1] == 0xD9.toByte()
                })
            }
        } catch (_: Exception) {
            // Any I/O error, including the file vanishing mid-check, counts as a bad file, and the
            // caller then deletes it.
            false
        }
    }
}
