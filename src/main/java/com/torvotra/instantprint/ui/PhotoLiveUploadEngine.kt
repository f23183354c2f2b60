/*
 * Decides whether an album upload may start, how many uploads should run at once, and how to retry
 * failing network calls. currentNetworkProfile reads the active network's capabilities to judge it
 * weak and choose a base concurrency. concurrency() caps that base by device memory and cores.
 * withNetworkRetry reads the profile again on every call to set its attempt count and delay.
 * preflight checks the network, the album count from albumPhotoCount and free storage, and may
 * report a low-space warning through onWarning. No mutable state is kept, so every call queries
 * the system services afresh.
 */
package com.torvotra.instantprint.ui

import android.app.ActivityManager
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import kotlinx.coroutines.delay
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * 相册直传引擎：只关心“现在能不能传、并发开多少”。
 *
 * 提供网络探测、容量预检与网络错误重试。
 */
internal class PhotoLiveUploadEngine(
    private val app: Application,
    // 空间告急时需要给用户提示；上报目的地留给调用方（UI 状态回调），引擎不持有 UI。
    private val onWarning: (String) -> Unit,
    private val albumPhotoCount: (albumId: Int) -> Int
) {
    /**
     * Warnings go to the host's showToast and album counts come from host.albumPhotoCount.
     */
    constructor(app: Application, host: PhotoLiveUploadEngineHost) : this(app, host.showToast, host.albumPhotoCount)

    /**
     * baseConcurrency is the network's suggested parallel upload count before device capping.
     */
    data class NetworkProfile(val weak: Boolean, val baseConcurrency: Int)

    fun currentNetworkProfile(): NetworkProfile {
        return try {
            val cm = app.getSystemService(Application.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork
            val caps = network?.let { cm.getNetworkCapabilities(it) }
            // 未验证的网络或带宽偏低（已知且不为 0）视为弱网
            val weak = caps?.let { capabilities ->
                val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val up = capabilities.linkUpstreamBandwidthKbps
                val down = capabilities.linkDownstreamBandwidthKbps
                // Bandwidth of 0 or less counts as unknown and is ignored, so up=500 Kbps marks
                // the link weak even when validated, while down=0 does not.
                !validated || (1 <= up && up <= 600) || (1 <= down && down <= 1_200)
            } ?: true
            // Weak always gives 1; otherwise Wi-Fi gives 4 and every other transport gives 2.
            val base = when {
                weak -> 1
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> 4
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> 2
                else -> 2
            }
            NetworkProfile(weak = weak, baseConcurrency = base)
        } catch (_: Exception) {
            // Any failure while querying the system falls back to a non-weak profile with 2.
            NetworkProfile(weak = false, baseConcurrency = 2)
        }
    }

    fun concurrency(): Int {
        return try {
            val profile = currentNetworkProfile()
            // Example: Wi-Fi gives 4 and a device with 8 cores and a 256 MB memory class caps at
            // 5, so the result is 4; on a low-RAM device it is 2.
            minOf(profile.baseConcurrency, deviceConcurrencyCap()).coerceIn(1, 5)
        } catch (_: Exception) {
            2
        }
    }

    /** 按设备档位给并发数设上限。 */
    private fun deviceConcurrencyCap(): Int {
        val am = app.getSystemService(Application.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = am?.isLowRamDevice == true
        // Without an ActivityManager, 256 MB is assumed, so only the core count decides.
        val memoryClassMb = am?.memoryClass ?: 256
        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        return when {
            lowRam -> 2
            // A device with 6 cores and 512 MB passes neither this nor the next branch and gets 3.
            cores <= 4 || memoryClassMb <= 192 -> 2
            cores >= 8 && memoryClassMb >= 256 -> 5
            else -> 3
        }
    }

    /** 空间/网络/上限预检：返回非空即为应终止上传的告警文案，返回 null 表示放行。 */
    fun preflight(albumId: Int): String? {
        val cm = app.getSystemService(Application.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Checks run in order: network, album limit, then storage; the first failure returns its
        // message.
        if (cm?.activeNetwork == null) return "当前无网络，请连接网络后再上传"
        if (albumPhotoCount(albumId) >= 100_000) return "相册照片数已达上限（100000 张），请先删除部分照片再上传"

        val availableMb = runCatching {
            val stat = StatFs(app.filesDir.absolutePath)
            stat.availableBytes / (1024 * 1024)
        }.getOrDefault(Long.MAX_VALUE)
        if (availableMb < 80) return "手机存储空间不足（剩余 ${availableMb}MB），请清理后重试"
        // For 80 to 299 MB, the upload is allowed with a warning; 150 MB warns and returns null.
        if (availableMb < 300) onWarning("手机存储空间偏低（剩余 ${availableMb}MB），上传可能中断")
        return null
    }

    /** 对可重试的网络错误按线性递增的间隔重试，弱网时至少尝试 3 次。 */
    suspend fun <T> withNetworkRetry(attempts: Int = 2, block: suspend () -> T): T {
        val network = currentNetworkProfile()
        // For example, attempts=2 on a weak network becomes 3 attempts.
        val effectiveAttempts = if (network.weak) maxOf(attempts, 3) else attempts
        val baseDelayMs = if (network.weak) 1_200L else 600L
        var last: Throwable? = null
        for (i in 1..effectiveAttempts) {
            try {
                return block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown at once so it is never retried.
                throw e
            } catch (e: Throwable) {
                val retryable = isRetryableNetworkError(e)
                if (!retryable || i >= effectiveAttempts) throw e
                // The wait grows linearly: on a weak network 1200 ms after the first failure, then
                // 2400 ms.
                delay(i * baseDelayMs)
                last = e
            }
        }
        // This is reached only when effectiveAttempts is below 1, where the loop never runs and
        // last stays null.
        throw last ?: IllegalStateException("retry failed")
    }

    /**
     * HTTP 5xx responses and I/O failures are retryable; 4xx responses and all other exceptions
     * are not.
     */
    private fun isRetryableNetworkError(e: Throwable): Boolean = when (e) {
        is HttpException -> e.code() in 500..599
        is IOException,
        is SocketTimeoutException,
        is UnknownHostException,
        is ConnectException,
        -> true
        else -> false
    }
}
