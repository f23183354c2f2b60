/*
 * Checks a remote JSON manifest for a newer app build, downloads and hash-checks the APK, and
 * hands it to the system installer, publishing each step through one shared StateFlow. The flow
 * starts in checkForUpdate, which fetches and parses the manifest, compares versions and then
 * either calls downloadApk or sets a final state. downloadApk records a pending update in
 * UpdatePrefs before downloading, so resumePendingDownload can restart it after a relaunch.
 * installApk is called with the file from the Downloaded state. A Mutex lets only one download run
 * at once, and short-lived NoUpdate and Error states fall back to Idle after a delay.
 */
package com.torvotra.instantprint.update

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.torvotra.instantprint.BuildConfig
import com.torvotra.instantprint.ui.friendlyNetworkError

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

import okhttp3.Request

import org.json.JSONObject

/**
 * APK 更新检查管理器
 *
 *  - 发现新版本 → 自动开始后台下载
 *  - 待恢复的下载记录通过 UpdatePrefs 持久化，重启后可恢复
 *
 * 数据流：
 *   checkForUpdate() → Checking → NoUpdate / Error，或进入 downloadApk()
 *   downloadApk()     → Downloading → Downloaded(apkPath, info)
 *   installApk()      → Installing → 调用系统安装器
 */
object UpdateManager {
    private const val TAG = "UpdateManager"

    // 更新清单地址
    private val UPDATE_JSON_URL = com.torvotra.instantprint.util.BackendHost.url("update", "https://203.0.113.10/update.json")

    // ========== 更新状态 ==========

    sealed class UpdateState {
        // The states are mutually exclusive, and all of them are written only through
        // _updateState, so observers always see the latest step.
        object Idle : UpdateState()
        object Checking : UpdateState()
        object NoUpdate : UpdateState()
        data class UpdateAvailable(val info: UpdateInfo) : UpdateState()
        data class Downloading(
            val progress: Int,        // 0-100
            val downloadedBytes: Long,
            val totalBytes: Long
        ) : UpdateState()
        data class Downloaded(val apkPath: String, val info: UpdateInfo) : UpdateState()
        object Installing : UpdateState()
        data class Error(val message: String) : UpdateState()
    }

    /**
     * This is the single mutable state that every public method writes; timed resets compare
     * against it before they overwrite it.
     */
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    /** 后台下载标志 */
    private val _backgroundDownload = MutableStateFlow(false)
    /**
     * Set to true by downloadApk and switchToBackgroundDownload; only resetState sets it back to
     * false.
     */
    val backgroundDownload: StateFlow<Boolean> = _backgroundDownload.asStateFlow()

    // ========== 更新信息 ==========

    data class UpdateInfo(
        val latestVersion: String,      // 显示用版本名（如 "4.1.17"）
        val latestVersionCode: Int,     // 比较用版本号
        val updateUrl: String,          // APK 下载地址
        val updateSize: Long,           // APK 大小（字节）
        val sha256: String,             // 预期 SHA-256
        val releaseNotes: String,       // 更新说明
        val publishDate: String         // 发布日期
    )

    // ========== 下载互斥锁 ==========
    private val downloadMutex = Mutex()

    // ========== 核心 API ==========

    /**
     * 检查更新（支持强制检查模式、忽略冷却期）
     * autoDownload=false 时不自动下载，而是进入 UpdateAvailable（showDialog=false 时不进入）
     */
    suspend fun checkForUpdate(context: Context, forceCheck: Boolean = false, ignoreInterval: Boolean = false, showDialog: Boolean = true, autoDownload: Boolean = true) {
        // 冷却期检查（forceCheck 或 ignoreInterval 跳过）
        if (!forceCheck && !ignoreInterval && !UpdatePrefs.shouldCheck(context)) {
            // The cooldown is skipped only when neither forceCheck nor ignoreInterval is set and
            // UpdatePrefs says the interval has not passed.
            Log.d(TAG, "未到检查时间，跳过更新检查")
            return
        }

        // 如果当前正在下载，不重复检查
        if (_updateState.value is UpdateState.Downloading) {
            // A check here would overwrite the Downloading progress with Checking, so it is
            // skipped while a download is active.
            Log.d(TAG, "正在下载更新，跳过本次检查")
            return
        }

        _updateState.value = UpdateState.Checking
        Log.i(TAG, "开始检查更新: $UPDATE_JSON_URL")

        try {
            // The blocking OkHttp execute runs on the IO dispatcher; the response is closed by use
            // whether it succeeds or throws.
            val json = withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(UPDATE_JSON_URL)
                    .build()
                updateHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw RuntimeException("HTTP ${response.code}")
                    response.body?.string() ?: throw RuntimeException("响应体为空")
                }
            }

            // Malformed JSON throws and ends in the Error state; missing fields fall back to empty
            // strings or 0 through the opt getters.
            val root = JSONObject(json)
            val info = UpdateInfo(
                latestVersion = root.optString("latestVersion", ""),
                latestVersionCode = root.optInt("latestVersionCode", 0),
                updateUrl = root.optString("updateUrl", ""),
                updateSize = root.optLong("updateSize", 0L),
                sha256 = root.optString("sha256", ""),
                releaseNotes = root.optString("releaseNotes", ""),
                publishDate = root.optString("publishDate", "")
            )

            Log.i(TAG, "服务器最新版本: ${info.latestVersion} (code=${info.latestVersionCode}), 当前版本: 4.3.20 (code=101)")

            // The check time is saved only after a successful fetch and parse, so a failed check
            // does not start the cooldown.
            UpdatePrefs.saveLastCheckTime(context)

            // 版本比较：优先使用 latestVersionCode 比较，回退到版本名比较
            val hasNewer = if (info.latestVersionCode > 0) {
                info.latestVersionCode > BuildConfig.VERSION_CODE
            } else {
                isNewerVersion(info.latestVersion, BuildConfig.VERSION_NAME)
            }

            Log.i(TAG, "版本比较: serverCode=${info.latestVersionCode}, currentCode=101, hasNewer=$hasNewer")

            if (hasNewer) {
                // 检查是否忽略（forceCheck 模式跳过忽略检查）
                if (!forceCheck && info.latestVersion == UpdatePrefs.getIgnoredVersion(context)) {
                    Log.i(TAG, "版本 ${info.latestVersion} 已被用户忽略，不弹窗")
                    _updateState.value = UpdateState.NoUpdate
                    // NoUpdate stays visible for one second and is reset to Idle only if nothing
                    // else changed the state during the delay.
                    delay(1000)
                    if (_updateState.value is UpdateState.NoUpdate) {
                        _updateState.value = UpdateState.Idle
                    }
                    return
                }

                Log.i(TAG, "发现新版本: ${info.latestVersion}，自动开始后台下载")
                // 发现新版本后自动开始后台下载
                if (autoDownload) downloadApk(context, info)
                else if (showDialog) _updateState.value = UpdateState.UpdateAvailable(info)
                else _updateState.value = UpdateState.Idle
            } else {
                Log.i(TAG, "已是最新版本")
                _updateState.value = UpdateState.NoUpdate
                delay(3000)
                if (_updateState.value is UpdateState.NoUpdate) {
                    _updateState.value = UpdateState.Idle
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查更新失败", e)
            val msg = e.message ?: ""
            // This relies on the message thrown above for a non-successful response.
            if (msg.contains("HTTP 404")) {
                Log.i(TAG, "服务器未配置更新清单（HTTP 404），视为无更新")
                _updateState.value = UpdateState.NoUpdate
                delay(1000)
                if (_updateState.value is UpdateState.NoUpdate) {
                    _updateState.value = UpdateState.Idle
                }
            } else {
                // Errors stay visible for five seconds, then revert to Idle unless another state
                // has replaced them.
                _updateState.value = UpdateState.Error(friendlyNetworkError(e))
                delay(5000)
                if (_updateState.value is UpdateState.Error) {
                    _updateState.value = UpdateState.Idle
                }
            }
        }
    }

    /**
     * 下载 APK（同一时间只允许一个下载任务）
     *
     * 下载完成后更新状态为 Downloaded
     */
    suspend fun downloadApk(context: Context, info: UpdateInfo) {
        // tryLock does not suspend, so a second caller returns at once instead of queuing; the
        // return comes before the try, so finally never unlocks a lock it did not take.
        if (!downloadMutex.tryLock()) {
            Log.i(TAG, "已有下载任务进行中，跳过本次重复下载")
            return
        }

        try {
            _backgroundDownload.value = true // 标记为后台下载模式

            // 保存断点记录（持久化）
            UpdatePrefs.savePendingUpdate(context, info)

            Log.i(TAG, "开始下载 APK: ${info.updateUrl}")
            // Each progress callback becomes a new Downloading state, which blocks new update
            // checks until a final state is set.
            val apkPath = downloadApkFile(context, info) { progress, downloaded, total ->
                _updateState.value = UpdateState.Downloading(progress, downloaded, total)
            }
            val apkFile = File(apkPath)
            val expectedSha = info.sha256.trim()
            // An empty sha256 in the manifest skips verification; the hash is read on IO and
            // compared case-insensitively against the lowercase hex from sha256Of.
            if (expectedSha.isNotEmpty() &&
                !withContext(Dispatchers.IO) { sha256Of(apkFile) }.equals(expectedSha, ignoreCase = true)
            ) {
                // A mismatched file is deleted and the exception reaches the generic catch, which
                // sets Error while the pending record stays.
                apkFile.delete()
                throw IllegalStateException("APK SHA-256 校验失败")
            }
            Log.i(TAG, "APK 下载完成: $apkPath")
            _updateState.value = UpdateState.Downloaded(apkPath, info)

            // 记录已下载版本
            UpdatePrefs.saveDownloadedVersion(context, info.latestVersion)
        } catch (e: CancellationException) {
            _updateState.value = UpdateState.Idle
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "下载 APK 失败（已保留断点，下次打开自动续传）", e)
            _updateState.value = UpdateState.Error(friendlyNetworkError(e))
        } finally {
            downloadMutex.unlock()
        }
    }

    /**
     * 恢复未完成的下载
     *
     * 存在待恢复记录且下载文件仍在时，继续下载。
     */
    suspend fun resumePendingDownload(context: Context) {
        // Returns without doing anything when no pending update is recorded.
        val pending = UpdatePrefs.getPendingUpdate(context) ?: return

        Log.i(TAG, "发现未完成的下载: v${pending.latestVersion}，恢复下载")

        // 检查是否已经下载完成（检查最终文件和分片文件）
        val downloadDir = apkDownloadDir(context)
        val finalFile = File(downloadDir, "考拉云传_${pending.latestVersion}.apk")
        val partialFile = File(downloadDir, "考拉云传_${pending.latestVersion}.apk.part")

        // Either the finished APK or the partial file justifies calling downloadApk again; if both
        // are gone, the stale record is cleared so it is not retried.
        if (finalFile.exists() || partialFile.exists()) {
            // 恢复下载
            downloadApk(context, pending)
        } else {
            Log.i(TAG, "下载文件不存在，清除待恢复记录")
            UpdatePrefs.clearPendingUpdate(context)
        }
    }

    /**
     * 启动系统安装器安装 APK
     */
    fun installApk(context: Context, apkFile: File) {
        _updateState.value = UpdateState.Installing

        Log.i(TAG, "开始安装 APK: ${apkFile.absolutePath}")

        try {
            // getUriForFile throws if no FileProvider is registered with this authority or the
            // file lies outside its paths; the catch turns that into Error.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the context passed in may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The installer can read the content URI only through this grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
            }
            context.startActivity(intent)
            Log.i(TAG, "已启动系统安装器")

            // 清除待恢复记录（已完成下载）
            UpdatePrefs.clearPendingUpdate(context)

            _updateState.value = UpdateState.Idle
        } catch (e: Exception) {
            Log.e(TAG, "安装 APK 失败", e)
            _updateState.value = UpdateState.Error(friendlyNetworkError(e))
        }
    }

    /**
     * Streams the file in 8 KB chunks, so large APKs are never loaded whole, and returns 64
     * lowercase hex characters.
     */
    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ========== 版本比较 ==========

    /**
     * 比较版本号：判断 latestVersion 是否比 currentVersion 新
     * @param latestVersion 服务器最新版本号（如 "4.1.17"）
     * @param currentVersion 当前应用版本号（如 "4.3.20"）
     * @return true 如果 latestVersion > currentVersion
     */
    private fun isNewerVersion(latestVersion: String, currentVersion: String): Boolean {
        // A blank server version is never newer; a blank current version makes any non-blank
        // server version newer.
        if (latestVersion.isBlank()) return false
        if (currentVersion.isBlank()) return true // 当前版本为空，任何版本都算新

        try {
            // Non-numeric segments count as 0, so "4.3.20-beta" is compared as 4.3.0.
            val latestParts = latestVersion.split(".").map { it.toIntOrNull() ?: 0 }
            val currentParts = currentVersion.split(".").map { it.toIntOrNull() ?: 0 }

            // 逐段比较（如 4.3.19 → 每段逐一比较）
            val maxLen = maxOf(latestParts.size, currentParts.size)
            // Shorter versions are padded with zeros, so "4.3" equals "4.3.0" and the result is
            // false; "4.3.21" beats "4.3.20" at the third segment.
            for (i in 0 until maxLen) {
                val l = latestParts.getOrElse(i) { 0 }
                val c = currentParts.getOrElse(i) { 0 }
                if (l > c) return true
                if (l < c) return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "版本号比较失败: latest=$latestVersion, current=$currentVersion", e)
        }
        return false
    }

    // ========== 状态管理 ==========

    fun resetState() {
        // This is the only place that clears the background-download flag.
        _updateState.value = UpdateState.Idle
        _backgroundDownload.value = false
    }

    suspend fun manualCheck(context: Context) {
        // forceCheck skips both the cooldown and the ignored-version test.
        checkForUpdate(context, forceCheck = true)
    }

    /**
     * 忽略指定版本
     */
    fun ignoreVersion(context: Context, version: String) {
        // Clearing the pending record stops resumePendingDownload from fetching the ignored
        // version again; a download already in progress is not cancelled here.
        UpdatePrefs.saveIgnoredVersion(context, version)
        UpdatePrefs.clearPendingUpdate(context)
        _updateState.value = UpdateState.Idle
    }

    /**
     * 将下载切换为后台模式
     * 不取消下载，下载继续进行
     */
    fun switchToBackgroundDownload() {
        // Only the flag changes; the running download and its Downloading updates continue.
        _backgroundDownload.value = true
        // 不更新 _updateState，保持下载继续
    }

    /**
     * 获取当前可更新的版本信息（从多种状态中提取）
     */
    fun currentUpdateInfo(): UpdateInfo? {
        // Only UpdateAvailable and Downloaded carry an UpdateInfo; every other state yields null.
        return when (val s = _updateState.value) {
            is UpdateState.UpdateAvailable -> s.info
            is UpdateState.Downloading -> null // 下载中无需版本信息
            is UpdateState.Downloaded -> s.info
            is UpdateState.Installing -> null
            else -> null
        }
    }
}
