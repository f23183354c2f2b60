/*
 * Runs an embedded Apache FtpServer on FTP_PORT so a camera on the same Wi-Fi or hotspot can
 * upload photos into an app-private directory, and turns each accepted JPEG upload into a
 * CameraPhoto passed to onPhotoReceived. start() builds the connection, data-connection, user and
 * ftplet configuration, makes up to three bind attempts, then takes Wi-Fi and CPU locks, registers
 * a default-network callback and launches background self-checks. stop() undoes all of this and
 * clears the shared state. The ftplet calls back into onFileUploaded and onClientConnected. The
 * main-looper Handler carries forwarded log lines, the delayed disconnect reset and the delayed IP
 * refresh. Running state, server IP and client connection are exposed as StateFlows.
 */
package com.torvotra.instantprint.data.camera.ftp

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Log
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.apache.ftpserver.ConnectionConfigFactory
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.UserManager
import org.apache.ftpserver.listener.ListenerFactory

/**
 * FTP 服务器
 * 在手机端启动 FTP 服务器，接收相机通过 Wi-Fi 上传的照片
 */
class FtpCameraServer(
    private val context: Context,
    private val channelLimit: Int = 0,
    private val preferredIp: String? = null
) {
    /**
     * Invoked directly from onFileUploaded, so it runs on whatever thread the ftplet delivers the
     * upload on, not on the main thread.
     */
    var onPhotoReceived: ((CameraPhoto) -> Unit)? = null
    /**
     * Receives every message passed to log(). The self-check threads started in logStartupInfo
     * call log() themselves, so this can run on background threads as well as on the main thread.
     */
    var onLog: ((String, LogType) -> Unit)? = null

    /**
     * Set only inside start's bind loop. It stays non-null after stop() only when stopping failed
     * and the port is still listening.
     */
    private var ftpServer: FtpServer? = null
    /**
     * Both locks are created non-reference-counted in acquireLocks and are held only between a
     * successful start and the next stop.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // 优先使用应用外部私有目录作为接收目录；不可用或不可写时回退到内部目录
    private val ftpRootDir: File by lazy {
        // Runs on first access, which happens while start() builds the ftplet. getExternalFilesDir
        // can return null, and listOfNotNull then drops the external candidate. If neither
        // directory ends up as a writable directory, the internal path is still returned.
        val external = context.getExternalFilesDir(null)
            ?.let { File(it, FTP_ROOT_DIR) }
        val internal = File(context.filesDir, FTP_ROOT_DIR)
        listOfNotNull(external, internal).firstOrNull { dir ->
            try {
                if (!dir.exists()) dir.mkdirs()
                dir.isDirectory && dir.canWrite()
            } catch (_: Exception) {
                false
            }
        } ?: internal
    }

    /**
     * Set to true only after the server has started. The lock, monitor and diagnostic steps that
     * follow cannot reset it.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunningFlow: StateFlow<Boolean> = _isRunning.asStateFlow()

    val isRunning: Boolean get() = _isRunning.value

    /**
     * An empty value means the default network was lost. start() and refreshIpAddress() fill it in
     * again.
     */
    private val _serverIpAddress = MutableStateFlow("")
    val serverIpAddress: StateFlow<String> = _serverIpAddress.asStateFlow()

    // 客户端连接状态：断开后延迟一段时间再清除
    private val _clientConnected = MutableStateFlow(false)
    val clientConnected: StateFlow<Boolean> = _clientConnected.asStateFlow()

    /**
     * One Handler has three jobs: the delayed disconnect reset, log lines forwarded from the
     * ftplet and user manager, and the delayed IP refresh. stop() clears all three with
     * removeCallbacksAndMessages(null).
     */
    private val disconnectResetHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so onClientConnected can cancel a pending reset by reference.
     */
    private val disconnectResetRunnable = Runnable {
        _clientConnected.value = false
    }

    /** 已通知过的文件绝对路径，用于避免重复处理 */
    private val processedFiles = mutableSetOf<String>()

    /**
     * Returns true at once if already running, without touching the existing server. On any
     * failure it cleans up, logs the likely cause and returns false.
     */
    fun start(): Boolean {
        if (_isRunning.value) {
            log("FTP 服务器已在运行", LogType.INFO)
            return true
        }

        // 本机局域网 IP
        val localIp = getLocalIpAddress()
        // Published before binding. A failed start leaves this value in place.
        _serverIpAddress.value = localIp

        return try {
            // 每次启动尝试依次使用的监听绑定地址
            val bindAddresses = listOf("0.0.0.0", "0.0.0.0", "::")

            // 数据通道：允许主动模式、关闭主动/被动 IP 校验，空闲超时 600s
            val dataConfig = DataConnectionConfigurationFactory().apply {
                // Allows active-mode data connections and turns off both data-connection IP
                // checks.
                isActiveEnabled = true
                setActiveIpCheck(false)
                setPassiveIpCheck(false)
                idleTime = 600
            }.createDataConnectionConfiguration()

            val factory = FtpServerFactory().apply {
                setConnectionConfig(
                    ConnectionConfigFactory().apply {
                        // channelLimit goes straight to the max-login setting. logStartupInfo
                        // labels 0 as unlimited.
                        setMaxLogins(channelLimit)
                        // Anonymous logins get 50 when channelLimit is 0, otherwise the same cap.
                        // For example, channelLimit 2 allows 2 anonymous logins.
                        setMaxAnonymousLogins(if (channelLimit == 0) 50 else channelLimit)
                        setMaxLoginFailures(10)
                        // Allows ten failed logins, with no pause after a failed attempt.
                        setLoginFailureDelay(0)
                    }.createConnectionConfig()
                )
                // The user manager is built with the named account and an anonymous account
                // already registered.
                setUserManager(createUserManager())
                // Only log lines are posted to the main Handler. onFileUploaded and
                // onClientConnected run on the ftplet's own thread.
                setFtplets(
                    mapOf(
                        "photoNotifier" to PhotoNotifierFtplet(
                            ftpRootDir = ftpRootDir,
                            onFileUploaded = { file -> onFileUploaded(file) },
                            onClientConnected = { connected -> onClientConnected(connected) },
                            onLog = { msg ->
                                // Ftplet 回调线程不一定是主线程，通过 Handler 抛回主线程再打日志
                                disconnectResetHandler.post { log(msg, LogType.INFO) }
                            },
                            localIpProvider = { getLocalIpAddress() }
                        )
                    )
                )
                // 最多尝试 3 次启动，失败后等待时间逐次递增
                var lastErr: Exception? = null
                for (attempt in 1..3) {
                    val bindAddress = bindAddresses[attempt - 1]
                    try {
                        addListener(
                            LISTENER_NAME,
                            ListenerFactory().apply {
                                port = FTP_PORT
                                serverAddress = bindAddress
                                setDataConnectionConfiguration(dataConfig)
                            }.createListener()
                        )
                        // Each attempt builds a fresh server from the factory's current
                        // configuration.
                        ftpServer = createServer()
                        ftpServer?.start()
                        if (attempt > 1) {
                            log("FTP 服务器改用绑定地址 $bindAddress 后启动成功（第 $attempt 次尝试）", LogType.SUCCESS)
                        }
                        // Clearing lastErr here is what stops the check after the loop from
                        // throwing once an attempt succeeds.
                        lastErr = null
                        break
                    } catch (e: Exception) {
                        lastErr = e
                        // Stops any half-started server before retrying so the port is not left
                        // held.
                        runCatching { ftpServer?.stop() }
                        ftpServer = null
                        log(
                            "FTP 启动失败（第 $attempt/3 次，绑定地址 ${bindAddresses[attempt - 1]}）: ${e.javaClass.simpleName}: ${e.message}",
                            LogType.ERROR
                        )
                        // Waits 500 ms after the first failure and 1000 ms after the second. There
                        // is no wait after the third.
                        if (attempt < 3) runCatching { Thread.sleep(attempt * 500L) }
                    }
                }
                // After three failures the last exception is rethrown out of apply, caught by the
                // outer catch and reported as a start failure.
                lastErr?.let { throw it }
            }
            _isRunning.value = true
            // 以下每条各自 runCatching 隔离，任何一条失败都不影响已启动的服务器
            runCatching { acquireLocks() }
            runCatching { registerNetworkMonitor() }
            // Besides logging, this starts three daemon threads that check storage, network and
            // the port.
            runCatching { logStartupInfo(localIp) }
            true
        } catch (e: Exception) {
            // This catch also covers exceptions from building the configuration, not only from
            // binding.
            log("FTP 服务器启动失败: ${e.javaClass.simpleName}: ${e.message}（常见原因：2223 端口被占用，请先关闭开关再重新打开）", LogType.ERROR)
            runCatching { ftpServer?.stop() }
            ftpServer = null
            _isRunning.value = false
            _clientConnected.value = false
            false
        }
    }

    /**
     * 打印启动后的关键诊断信息，方便在日志里确定本机实际 IP 是哪个。
     */
    private fun logStartupInfo(localIp: String) {
        // Logs the address, port and account details the camera must be configured with.
        log("FTP 服务器已启动 - $localIp:$FTP_PORT（账号: $DEFAULT_USERNAME/$DEFAULT_PASSWORD，也支持匿名登录）", LogType.SUCCESS)
        // 0 is labelled unlimited and 1 single-channel. Any other value, such as 2 or 3, is
        // labelled dual-channel.
        val chLabel = when {
            channelLimit == 0 -> "不限（多通道）"
            channelLimit == 1 -> "1（单通道）"
            else -> "$channelLimit（双通道）"
        }
        log("FTP 并发上限: 登录=$chLabel 匿名=${if (channelLimit == 0) 50 else channelLimit} 失败重试=10", LogType.INFO)
        if (channelLimit == 1) {
            log("⚠ 当前为单通道：同一时刻只放行 1 个登录会话。相机逐张重连时若旧会话未释放会被拒（421）并退避，表现为每张之间固定停顿数秒；测速对比请临时切「多通道」", LogType.WARNING)
        }
        log("请在相机 WiFi 设置中配置 FTP：服务器=$localIp，端口=$FTP_PORT，用户名=$DEFAULT_USERNAME，密码=$DEFAULT_PASSWORD", LogType.INFO)
        try {
            log("FTP 接收目录: ${ftpRootDir.absolutePath}（可写: ${ftpRootDir.canWrite()}）", LogType.INFO)
        } catch (_: Exception) {}
        // If the Wi-Fi check throws, it counts as connected, so the hotspot hint is not logged.
        val wifiOk = try { isWifiConnected() } catch (_: Exception) { true }
        if (!wifiOk) {
            log("当前未连接 WiFi（热点模式）：请让相机连接本机热点后再试；若同一路由器下连接超时，多为路由器开启了无线隔离（AP 隔离），可改用热点或关闭该功能", LogType.INFO)
        }
        // 列出本机各 IPv4 地址（含 hotspot/usb 等），方便对照相机侧应该填哪个 IP
        try {
            val all = mutableListOf<String>()
            // If getNetworkInterfaces returns null, the loop throws and the surrounding catch
            // skips the whole interface listing.
            for (iface in NetworkInterface.getNetworkInterfaces()) {
                if (iface.isLoopback || !iface.isUp) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val ip = addr.hostAddress ?: continue
                        if (ip == "127.0.0.1") continue
                        all += "${iface.name}=$ip"
                    }
                }
            }
            if (all.isNotEmpty()) {
                log("本机网络接口: ${all.joinToString(", ")}", LogType.INFO)
            }
        } catch (_: Exception) {}
        // 后台自检：接收目录的写入/读取速度
        Thread { runCatching { selfCheckStorageSpeed() } }.apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        // 后台自检：活动网络的系统估算带宽
        Thread { runCatching { logNetworkEstimate() } }.apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        // 后台自检：本机 FTP 端口是否真的在监听
        Thread {
            // Connects to loopback. Both bind addresses used by start() accept loopback
            // connections. Refusal or the 1500 ms timeout is reported as an error.
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", FTP_PORT), 1500)
                    log("FTP 端口自检通过（本机 $FTP_PORT 端口正在监听）", LogType.SUCCESS)
                }
            } catch (e: Exception) {
                log("FTP 端口自检失败：本机 $FTP_PORT 端口未在监听（${e.message}），请尝试关闭后重新开启 FTP 服务", LogType.ERROR)
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * 测一次接收目录的写入与读取速度：写 16MB 样本文件并 sync 落盘，再读回。
     * 失败只记一条警告，样本文件用完即删。
     */
    private fun selfCheckStorageSpeed() {
        // The probe is written inside the receive directory, so the measured speed is that of the
        // storage the uploads land on.
        val probe = File(ftpRootDir, ".torvotra_ftp_speed_check.tmp")
        try {
            // 16 MiB written in 256 KiB chunks takes 64 writes of the same buffer.
            val size = 16 * 1024 * 1024
            val chunk = 256 * 1024
            // The payload comes from a fixed seed, so every run writes identical content.
            val payload = ByteArray(chunk).also { Random(20261202L).nextBytes(it) }

            val fileOut = FileOutputStream(probe)
            val out = BufferedOutputStream(fileOut, chunk)
            val writeMs = try {
                val ws = SystemClock.uptimeMillis()
                var written = 0
                while (written < size) { out.write(payload); written += chunk }
                out.flush()
                // Syncing the descriptor makes the measured time include the flush to storage. A
                // sync failure is ignored and the timing is kept.
                runCatching { fileOut.fd.sync() }
                (SystemClock.uptimeMillis() - ws).coerceAtLeast(1L)
            } finally {
                runCatching { out.close() }
                runCatching { fileOut.close() }
            }
            // Treats the sample as 16 MB, so MB/s is 16000 divided by the milliseconds. For
            // example, 800 ms gives 20.0 MB/s, and coerceAtLeast(1) avoids division by zero.
            val mbWrite = 16000.0 / writeMs

            var read = 0L
            // The clock starts before the file is opened, so the open time counts toward the read
            // time.
            val csMs = SystemClock.uptimeMillis().let { ws ->
                BufferedInputStream(FileInputStream(probe), chunk).use { ins ->
                    val buf = ByteArray(chunk)
                    var n: Int
                    // Accumulates byte counts until read returns -1 at end of file.
                    while (ins.read(buf).also { n = it } > 0) { read += n }
                }
                (SystemClock.uptimeMillis() - ws).coerceAtLeast(1L)
            }
            // Converts bytes to MiB and then to a per-second rate. For example, 16,777,216 bytes
            // in 400 ms gives 16 × 1000 / 400 = 40.0 MB/s.
            val mbRead = read / 1_048_576.0 * 1000.0 / csMs
            log(
                "FTP 自检: 接收目录写速 ${"%.1f".format(Locale.US, mbWrite)}MB/s、读速 ${"%.1f".format(Locale.US, mbRead)}MB/s" +
                        "（16MB 样本，含落盘）——远高于相机上传速率 ⇒ 瓶颈在网络/相机侧；只有个位数 ⇒ 瓶颈在手机存储",
                LogType.INFO
            )
        } catch (e: Exception) {
            log("FTP 自检: 存储测速失败（${e.javaClass.simpleName}: ${e.message}）", LogType.WARNING)
        } finally {
            // The probe is deleted on success and on failure, and a failed delete is ignored.
            runCatching { probe.delete() }
        }
    }

    /**
     * 记录当前活动网络类型及系统估算的上下行带宽，仅供量级参考。
     */
    private fun logNetworkEstimate() {
        // Logs nothing if the service, the active network or its capabilities are missing.
        try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val network = cm.activeNetwork ?: return
            val caps = cm.getNetworkCapabilities(network) ?: return
            // Integer division turns kbps into Mbps. For example, 866000 kbps becomes 866, and
            // anything below 1000 kbps shows as 0.
            val downMbps = caps.linkDownstreamBandwidthKbps / 1000
            val upMbps = caps.linkUpstreamBandwidthKbps / 1000
            val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            log(
                "FTP 自检: 活动网络=${if (isWifi) "WiFi" else "非 WiFi"}，系统估算 " +
                    "下行 ${downMbps}Mbps / 上行 ${upMbps}Mbps" +
                    "（估算值仅供量级参考；相机走 2.4GHz 热点直连时实测常在 2~5MB/s）",
                LogType.INFO
            )
        } catch (_: Exception) {}
    }

    /** 当前活动网络是否为 WiFi */
    private fun isWifiConnected(): Boolean {
        // Any missing piece or any exception yields false.
        return try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (_: Exception) { false }
    }

    /**
     * Returns whether the server is known to be stopped: true when there was none. The state
     * cleanup below runs whatever the outcome.
     */
    fun stop(): Boolean {
        // 最多重试 3 次停止；若仍抛异常，则探测端口是否还在监听：
        // 已不再监听按已停止处理，否则报错并保留 ftpServer 引用。
        val stopOk = if (ftpServer == null) true else {
            var ok = false
            var lastErr: Exception? = null
            for (attempt in 1..3) {
                try {
                    // Up to three tries, with 250 ms between them.
                    ftpServer?.stop()
                    ok = true
                    lastErr = null
                    break
                } catch (e: Exception) {
                    lastErr = e
                    if (attempt < 3) runCatching { Thread.sleep(250) }
                }
            }
            if (ok) {
                ftpServer = null
            } else if (!isPortStillListening(FTP_PORT)) {
                log("FTP 服务器 stop() 抛异常但 $FTP_PORT 已不再监听，按已停止处理: ${lastErr?.javaClass?.simpleName}: ${lastErr?.message}", LogType.INFO)
                ftpServer = null
                ok = true
            } else {
                // The ftpServer reference is kept so a later stop() can try again. Running state
                // is still cleared below.
                log("FTP 服务器停止失败（已重试 3 次，端口 $FTP_PORT 仍在监听；请重启手机后重试）: ${lastErr?.javaClass?.name}: ${lastErr?.message}", LogType.ERROR)
            }
            ok
        }
        // Cleared even when stopping failed, so isRunningFlow reports false while the port may
        // still be bound.
        _isRunning.value = false
        // Clearing the set means identical keys are processed again after a restart.
        processedFiles.clear()
        releaseLocks()
        unregisterNetworkMonitor()
        // Drops the pending disconnect reset, any queued forwarded log lines and any pending IP
        // refresh.
        disconnectResetHandler.removeCallbacksAndMessages(null)
        _clientConnected.value = false
        return stopOk
    }

    /**
     * 探测本机 127.0.0.1:port 是否仍可连接——用于判断 stop 抛异常后端口到底释放了没有。
     */
    private fun isPortStillListening(port: Int): Boolean {
        // Uses a 400 ms timeout. Refusal, timeout or any other exception counts as not listening.
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", port), 400)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 客户端连接时立即标记为已连接；断开时延迟 DISCONNECT_RESET_DELAY_MS 后再清除。
     */
    private fun onClientConnected(connected: Boolean) {
        // The pending reset is always cancelled first. A reconnect within 60 s keeps the flag true
        // without a drop, and each disconnect restarts the 60 s countdown. Handler calls are made
        // from the ftplet thread.
        disconnectResetHandler.removeCallbacks(disconnectResetRunnable)
        if (connected) {
            _clientConnected.value = true
            return
        }
        disconnectResetHandler.postDelayed(disconnectResetRunnable, DISCONNECT_RESET_DELAY_MS)
    }

    // 持有 WifiLock + WakeLock，保持 Wi-Fi 与 CPU 活跃；已持有的旧锁先释放
    @Suppress("DEPRECATION")
    private fun acquireLocks() {
        // With reference counting off, a single release frees each lock however often it was
        // acquired. The same code path also serves to replace any locks still held.
        try {
            val app = context.applicationContext
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A lock already held from an earlier start is released before a new one is created.
            wifiLock?.takeIf { it.isHeld }?.release()
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FtpCameraServer:wifi").apply {
                setReferenceCounted(false)
                acquire()
            }
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock?.takeIf { it.isHeld }?.release()
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FtpCameraServer:cpu").apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            // If the Wi-Fi lock was acquired but the wake lock failed, the Wi-Fi lock stays held
            // until releaseLocks.
            log("获取网络保活锁失败: ${e.message}", LogType.ERROR)
        }
    }

    /**
     * Releases only locks that are held and nulls both fields. Exceptions are swallowed so stop()
     * always continues.
     */
    private fun releaseLocks() {
        try {
            if (wifiLock?.isHeld == true) wifiLock?.release()
            wifiLock = null
            if (wakeLock?.isHeld == true) wakeLock?.release()
            wakeLock = null
        } catch (_: Exception) {}
    }

    /**
     * The user manager's log lines are posted to the main Handler, like the ftplet's.
     */
    private fun createUserManager(): UserManager {
        return TorvotraFtpUserManager(
            ftpRootDir.absolutePath,
            DEFAULT_USERNAME,
            { msg: String -> disconnectResetHandler.post { log(msg, LogType.INFO) } }
        ).also {
            // Registers the default named account and then an anonymous account.
            it.register(DEFAULT_USERNAME, DEFAULT_PASSWORD)
            it.register("anonymous", "")
            // 启动时打印一条账号权限快照
            runCatching { log("FTP 账号权限自检: ${it.describeUsers()}", LogType.INFO) }
        }
    }

    /**
     * Accepts a file only if its lowercased extension is jpg or jpeg. For example, IMG_1.JPG
     * passes, while IMG_1.MOV is logged and ignored.
     */
    private fun onFileUploaded(file: File) {
        // 只处理 jpg/jpeg 图片文件
        val ext = file.extension.lowercase(Locale.getDefault())
        if (!listOf("jpg", "jpeg").contains(ext)) {
            log("忽略非图片文件: ${file.name}", LogType.INFO)
            return
        }

        // 避免同一文件被重复处理
        val processedKey = "${file.absolutePath}|${file.lastModified()}|${file.length()}"
        if (processedFiles.contains(processedKey)) return
        processedFiles.add(processedKey)

        // 目标文件已存在（且不是上传的这张本身）时自动加序号：IMG_0001-1.JPG、IMG_0001-2.JPG …
        val name = file.name
        // The target is always directly under ftpRootDir. An existing file of the same name
        // elsewhere forces a numbered name, while the uploaded file itself ends the loop at once.
        var targetFile = File(ftpRootDir, name)
        var counter = 1
        // For example, if IMG_0001.JPG is taken by another file, the loop tries IMG_0001-1.JPG,
        // then IMG_0001-2.JPG, and so on until a free name is found.
        while (targetFile.exists() && targetFile.canonicalFile != file.canonicalFile) {
            val dot = name.lastIndexOf('.')
            // dot > 0 means a name like .jpg is treated as having no extension, so the counter is
            // appended at the end.
            val baseName = if (dot > 0) name.substring(0, dot) else name
            val extension = if (dot > 0) name.substring(dot) else ""
            targetFile = File(ftpRootDir, "$baseName-$counter$extension")
            counter++
        }

        try {
            file.renameTo(targetFile)
            val uploadFile = targetFile

            // Arguments are positional. The name fills both of the first two fields, and the
            // timestamp is the time of receipt, not the file's modification time.
            val photo = CameraPhoto(
                uploadFile.name,
                uploadFile.name,
                uploadFile.length(),
                System.currentTimeMillis(),
                null,
                uploadFile.absolutePath,
                true,
                0
            )
            // Size is shown in whole KB by integer division.
            log("收到 FTP 照片: ${uploadFile.name}（${uploadFile.length() / 1024}KB）", LogType.SUCCESS)
            onPhotoReceived?.invoke(photo)
        } catch (e: Exception) {
            log("处理 FTP 照片失败: ${e.message}", LogType.ERROR)
        }
    }

    /** 网络变化监听：网络可用时刷新本机 IP，丢网时清空 */
    private fun registerNetworkMonitor() {
        // A default-network callback does the work. When a network becomes available, the IP
        // refresh waits NETWORK_RESET_DELAY_MS on the main Handler. A lost network clears the
        // shown IP at once, on the callback's thread.
        try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    disconnectResetHandler.postDelayed({ refreshIpAddress() }, NETWORK_RESET_DELAY_MS)
                }
                override fun onLost(network: Network) {
                    // 丢网时清掉显示的 IP，避免误导
                    _serverIpAddress.value = ""
                }
            }
            networkCallback = cb
            // Android calls onAvailable soon after registration when a default network exists, so
            // an IP refresh follows shortly after start.
            cm.registerDefaultNetworkCallback(cb)
        } catch (e: Exception) {
            log("注册网络变化监听失败: ${e.message}", LogType.ERROR)
        }
    }

    /**
     * Does nothing if no callback is stored. The field is cleared only if unregistering succeeded.
     */
    private fun unregisterNetworkMonitor() {
        try {
            val cb = networkCallback ?: return
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
            networkCallback = null
        } catch (_: Exception) {}
    }

    /**
     * An empty result is ignored. The non-empty placeholder from getLocalIpFromInterface does
     * replace the shown address.
     */
    private fun refreshIpAddress() {
        val fresh = getLocalIpAddress()
        if (fresh.isNotEmpty() && fresh != _serverIpAddress.value) {
            log("本机 IP 已变化：${_serverIpAddress.value} → $fresh", LogType.INFO)
            _serverIpAddress.value = fresh
        }
    }

    /**
     * Tries four sources in order: preferredIp, but only while it matches a current candidate
     * address; the active network's IPv4 link addresses; the Wi-Fi connection info; and an
     * interface scan.
     */
    private fun getLocalIpAddress(): String {
        preferredIp?.trim()?.takeIf { it.isNotEmpty() && candidateIpAddresses().contains(it) }?.let {
            return it
        }

        // 优先使用 ConnectivityManager 当前活动网络的 IPv4 地址
        try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network: Network? = cm?.activeNetwork
            val linkProperties: LinkProperties? = network?.let { cm.getLinkProperties(it) }
            linkProperties?.linkAddresses?.forEach { linkAddress ->
                val addr = linkAddress.address
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    val linkIp = addr.hostAddress
                    // The first non-loopback IPv4 address in linkAddresses order wins.
                    if (!linkIp.isNullOrEmpty() && linkIp != "127.0.0.1") return linkIp
                }
            }
        } catch (_: Exception) {
        }

        val ip = try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val wifiInfo = wm.connectionInfo
            @Suppress("DEPRECATION")
            val ipInt = wifiInfo.ipAddress
            // An ipAddress of 0 is taken as "no address" and falls through to the interface scan.
            // Otherwise Formatter turns the int into dotted text.
            if (ipInt != 0) {
                @Suppress("DEPRECATION")
                Formatter.formatIpAddress(ipInt)
            } else null
        } catch (_: Exception) {
            null
        }

        return ip ?: getLocalIpFromInterface()
    }

    /**
     * 回退路径的候选地址：跳过 rmnet/ccmni/usb/dummy 网卡，按 热点 > wlan > 其他 选优先级最高者。
     */
    private data class Candidate(val priority: Int, val ip: String)

    /**
     * Skips loopback, virtual, down, cellular, USB and dummy interfaces. Only a strictly higher
     * priority replaces the current best, so among equal priorities the first address found wins.
     * For example, wlan0 then ap0 yields ap0's address.
     */
    private fun getLocalIpFromInterface(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            var best: Candidate? = null
            for (iface in interfaces) {
                if (iface.isLoopback || iface.isVirtual || !iface.isUp) continue
                val lower = iface.name.lowercase(Locale.getDefault())
                if (lower.startsWith("rmnet") || lower.startsWith("ccmni") ||
                    lower.startsWith("usb") || lower.startsWith("dummy")) continue
                val isHotspot = lower.startsWith("ap") || lower.startsWith("swlan")
                val isWlan = lower.startsWith("wlan")
                for (addr in iface.inetAddresses) {
                    if (addr.isLoopbackAddress || addr !is Inet4Address) continue
                    val ip = addr.hostAddress ?: continue
                    if (ip == "127.0.0.1") continue
                    val priority = when {
                        isHotspot -> 3  // 热点：优先级最高
                        isWlan -> 2     // wlan：普通 WiFi
                        else -> 1       // 其他网卡
                    }
                    if (best == null || priority > best.priority) {
                        best = Candidate(priority, ip)
                    }
                }
            }
            best?.let { return it.ip }
        } catch (_: Exception) {}

        /**
         * Returned when no interface qualifies or the enumeration throws.
         */
        return "未知IP"
    }

    /**
     * ERROR goes to Log.e, WARNING to Log.w, and every other type, including SUCCESS, to Log.i.
     * Logcat failures are swallowed, but an exception thrown by onLog reaches the caller.
     */
    private fun log(message: String, type: LogType) {
        try {
            when (type) {
                LogType.ERROR -> Log.e(TAG, message)
                LogType.WARNING -> Log.w(TAG, message)
                else -> Log.i(TAG, message)
            }
        } catch (_: Exception) {}
        onLog?.invoke(message, type)
    }

    companion object {
        private const val TAG = "FtpCameraServer"
        const val FTP_PORT = 2223

        /** 手机本机可用的 IPv4 候选地址，排除蜂窝/USB/VPN 类网卡，按 192.168. > 10. > 172. > 其他 排序。 */
        fun candidateIpAddresses(): List<String> {
            // Unlike getLocalIpFromInterface, this also excludes pdp, rndis, tun and tap
            // interfaces. It keeps dummy and virtual interfaces.
            val result = mutableListOf<String>()
            try {
                for (iface in NetworkInterface.getNetworkInterfaces()) {
                    if (iface.isLoopback || !iface.isUp) continue
                    val lower = iface.name.lowercase(Locale.getDefault())
                    if (lower.startsWith("rmnet") ||
                        lower.startsWith("ccmni") ||
                        lower.startsWith("pdp") ||
                        lower.startsWith("usb") ||
                        lower.startsWith("rndis") ||
                        lower.startsWith("tun") ||
                        lower.startsWith("tap")) continue
                    for (addr in iface.inetAddresses) {
                        if (addr.isLoopbackAddress || addr !is Inet4Address) continue
                        val ip = addr.hostAddress ?: continue
                        // Each address is added once, even if several interfaces report it.
                        if (ip == "127.0.0.1" || result.contains(ip)) continue
                        result.add(ip)
                    }
                }
                result.sortBy { ip ->
                    when {
                        ip.startsWith("192.168.") -> 0
                        ip.startsWith("10.") -> 1
                        ip.startsWith("172.") -> 2
                        else -> 3
                    }
                }
            } catch (_: Exception) {}
            // If enumeration throws partway, the addresses gathered so far are returned unsorted.
            return result
        }
        /**
         * Subdirectory name used under both the external and internal base directories.
         */
        const val FTP_ROOT_DIR = "ftpTemp"

        /**
         * The single listener name used for every bind attempt.
         */
        private const val LISTENER_NAME = "default"
        const val DEFAULT_USERNAME = "kl"
        const val DEFAULT_PASSWORD = "1234"
        /**
         * Delay before re-reading the IP after a network becomes available.
         */
        private const val NETWORK_RESET_DELAY_MS = 800L
        // 客户端断开后延迟清除连接状态的时长
        private const val DISCONNECT_RESET_DELAY_MS = 60000L
    }

    /**
     * Instance accessor that always returns FTP_PORT.
     */
    val port: Int get() = FTP_PORT
}
