/*
 * Fetches the client configuration from the server, keeps it in memory and in SharedPreferences,
 * and caches the images it points to in memory and as PNG files under filesDir. preload picks the
 * first usable source among the in-memory snapshot, the stored JSON and a network fetch, with each
 * cached source limited to one hour. On a fresh fetch, preload clears the bitmap map, saves the
 * config and downloads every image URL at the same time. getBitmap and downloadBitmap look for an
 * image in the same order: memory map, then disk file, then HTTP. Both write into one bitmap map
 * and synchronize on that map.
 */
package com.torvotra.instantprint.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.WebAuthApi
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 应用配置预加载管理器：后台拉取 clientConfig，并缓存配置及相关图片。
 *
 * 缓存策略：
 * - 内存缓存：配置快照 + 图片 Bitmap
 * - 磁盘缓存：filesDir/app_img 存图片（cacheDir 中的旧文件会迁移过来），SharedPreferences 存配置 JSON
 * - 预加载 TTL：1 小时内不重复拉取配置
 */
object AppConfigPreloadManager {

    /**
     * The config JSON and its fetch time are always written together in one edit under these keys.
     */
    private const val PREFS_NAME = "torvotra_app_config"
    private const val KEY_CONFIG_JSON = "config_json"
    private const val KEY_FETCH_TIME = "fetch_time"
    /**
     * Sent with each config request to tell the server which product and client type is asking.
     */
    private const val PRODUCT_CODE = "cloudtransfer"
    private const val CLIENT_TYPE = "android"

    /**
     * Used only for image downloads. The config request goes through WebAuthApi instead. The
     * 15-second timeouts limit how long one image can hold up a preload.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 读取内存中的图片缓存 */
    fun getCachedBitmap(url: String): Bitmap? {
        // Checks memory only, never disk or network, so it returns null for images that preload or
        // getBitmap has not loaded yet.
        return synchronized(cachedBitmaps) { cachedBitmaps[url] }
    }

    fun hasCachedBitmap(url: String): Boolean = synchronized(cachedBitmaps) {
        cachedBitmaps.containsKey(url)
    }

    /**
     * 图片获取 —— 先查内存，再查磁盘，再下载。
     */
    suspend fun getBitmap(context: Context, url: String): Bitmap? {
        // A blank URL returns null at once, without touching either cache.
        if (url.isBlank()) return null
        return withContext(Dispatchers.IO) {
            // 1. 内存命中
            getCachedBitmap(url)?.let { return@withContext it }

            // 2. 磁盘命中
            val diskFile = getDiskCacheFile(context, url)
            // A zero-length file counts as a miss. If decoding fails, the code falls through to
            // the network.
            if (diskFile.exists() && diskFile.length() > 0) {
                val bmp = BitmapFactory.decodeFile(diskFile.absolutePath)
                if (bmp != null) {
                    synchronized(cachedBitmaps) {
                        cachedBitmaps[url] = bmp
                    }
                    return@withContext bmp
                }
            }

            // 3. 网络下载
            downloadBitmap(url, context)
            // downloadBitmap returns nothing, so the result is read back from the memory map. It
            // is null if the download or the decode failed.
            return@withContext getCachedBitmap(url)
        }
    }
    /**
     * 60 × 60 × 1000 = 3_600_000 ms.
     */
    private const val CONFIG_TTL_MS = 3600_000L // 配置 1 小时内不重复拉取

    /** 缓存的配置快照 */
    var cachedConfig: AppConfig? = null
        private set
    /**
     * Fetch time of the config in cachedConfig, or the stored time when the config was restored
     * from preferences. It is 0 before any fetch.
     */
    private var lastFetchTime = 0L

    /** 预存的图片 Bitmap（内存缓存） */
    private val cachedBitmaps = mutableMapOf<String, Bitmap>()

    /**
     * 后台拉取配置并预缓存图片。
     * 页面通过 [cachedConfig] 和 [getCachedBitmap] 读取。
     *
     * @param context 用于读写磁盘缓存及获取登录 token（null 时仅检查内存缓存）
     */
    suspend fun preload(context: Context? = null): AppConfig? {
        // Example: a config fetched at time t and checked at t + 59 min is served from memory. At
        // t + 61 min the disk check also misses, because it compares against the same stored time.
        val now = System.currentTimeMillis()
        // 1) 内存缓存：1 小时内不重复拉取
        if (cachedConfig != null && now - lastFetchTime < CONFIG_TTL_MS) {
            return cachedConfig
        }

        // 2) SharedPreferences 磁盘缓存：App 重启后 1 小时内直接用，不骚扰服务器
        if (context != null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val fetchTime = prefs.getLong(KEY_FETCH_TIME, 0)
            // A missing fetch time reads as 0, so the difference exceeds the TTL and the stored
            // JSON is skipped.
            if (now - fetchTime < CONFIG_TTL_MS) {
                val json = prefs.getString(KEY_CONFIG_JSON, null)
                if (!json.isNullOrBlank()) {
                    val cached = jsonToConfig(json)
                    if (cached != null) {
                        cachedConfig = cached
                        // Copying the stored time, not now, stops a restart from stretching the
                        // one-hour window.
                        lastFetchTime = fetchTime
                        return cached
                    }
                }
            }
        }

        // Reached only when no fresh config was found. Bitmaps from the previous config are
        // dropped before the fetch, even if the fetch later fails.
        synchronized(cachedBitmaps) { cachedBitmaps.clear() }
        withContext(Dispatchers.IO) {
            // Without a context or a saved auth token nothing is fetched. The method then returns
            // whatever cachedConfig holds, which may be an expired snapshot or null.
            if (context == null) return@withContext
            val token = LocalStorage(context).getAuthToken()
                ?: return@withContext

            // 拉取 clientConfig
            val config = fetchConfigFromServer(token)
            // On failure the stored JSON is used whatever its age. lastFetchTime is left
            // unchanged, so the next preload tries the server again.
            if (config == null) {
                // API 失败时回退到缓存配置（仍可用于展示）
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_CONFIG_JSON, null)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { cachedConfig = jsonToConfig(it) }
                return@withContext
            }

            cachedConfig = config
            // Taken after the request completes. This one value feeds both the memory check and
            // the saved fetch time.
            lastFetchTime = System.currentTimeMillis()

            // 持久化配置 JSON
            runCatching {
                // runCatching keeps a preferences error from stopping the image prefetch.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_CONFIG_JSON, configToJson(config))
                    .putLong(KEY_FETCH_TIME, lastFetchTime)
                    .apply()
            }

            // 并发预缓存所有图片
            val urls = listOfNotNull(
                config.wechatQrUrl.ifBlank { null },
                config.douyinQrUrl.ifBlank { null },
                config.personalCardUrl.ifBlank { null },
                config.xiaohongshuQrUrl.ifBlank { null },
                config.wechatGroupQrUrl.ifBlank { null },
                config.loadingBgUrl.ifBlank { null }?.let { ossResizeUrl(it, 1080) }
            )
            if (urls.isNotEmpty()) {
                // Blank URLs were filtered out, and the loading background is fetched through
                // ossResizeUrl with 1080, so its cache key is the resized URL. Each download runs
                // as its own async child. awaitAll waits for all of them, and downloadBitmap logs
                // failures instead of throwing.
                val jobs = urls.map { url -> async { downloadBitmap(url, context) } }
                jobs.awaitAll()
            }
        }
        return cachedConfig
    }

    // ── JSON 序列化 ──

    private fun configToJson(c: AppConfig): String {
        // The keys match the ones jsonToConfig reads, so a stored config comes back field for
        // field.
        return JSONObject().apply {
            put("customerServiceWechat", c.customerServiceWechat)
            put("wechatQrUrl", c.wechatQrUrl)
            put("douyinQrUrl", c.douyinQrUrl)
            put("personalCardUrl", c.personalCardUrl)
            put("xiaohongshuQrUrl", c.xiaohongshuQrUrl)
            put("wechatGroupQrUrl", c.wechatGroupQrUrl)
            put("latestVersion", c.latestVersion)
            put("downloadLink", c.downloadLink)
            put("loginBgUrl", c.loginBgUrl)
            put("loadingBgUrl", c.loadingBgUrl)
            put("minVersion", c.minVersion)
            put("updateUrl", c.updateUrl)
        }.toString()
    }

    private fun jsonToConfig(json: String): AppConfig? {
        return try {
            // Any parse error returns null, which preload treats as having no stored config.
            // Missing keys become empty strings, and a blank customer service value gets the same
            // default used for server data.
            val obj = JSONObject(json)
            AppConfig(
                obj.optString("customerServiceWechat").ifBlank { "example_cs_id" },
                obj.optString("wechatQrUrl"),
                obj.optString("douyinQrUrl"),
                obj.optString("personalCardUrl"),
                obj.optString("xiaohongshuQrUrl"),
                obj.optString("wechatGroupQrUrl"),
                obj.optString("latestVersion"),
                obj.optString("downloadLink"),
                obj.optString("loginBgUrl"),
                obj.optString("loadingBgUrl"),
                obj.optString("minVersion"),
                obj.optString("updateUrl")
            )
        } catch (e: Exception) { null }
    }

    /** 从服务端拉取配置 */
    private suspend fun fetchConfigFromServer(token: String): AppConfig? {
        return try {
            val response = WebAuthApi.api.clientConfig(
                auth = "Bearer $token",
                productCode = PRODUCT_CODE,
                clientType = CLIENT_TYPE
            )
            val body = response.body()
            // A config is built only when the HTTP call succeeds and the body code is 0. A success
            // with null data returns null without logging.
            if (response.isSuccessful && body?.code == 0) {
                val d = body.data ?: return null
                // Missing fields become empty strings so callers can test them with isBlank. Only
                // customerServiceWechat gets a non-empty default.
                AppConfig(
                    // 接口未给客服微信号时用默认，不写空
                    customerServiceWechat = d.global?.customer_service?.ifBlank { null }
                        ?: "example_cs_id",
                    wechatQrUrl = d.global?.wechat_qr ?: "",
                    douyinQrUrl = d.global?.douyin_qr ?: "",
                    personalCardUrl = d.global?.personal_card ?: "",
                    xiaohongshuQrUrl = d.global?.xiaohongshu_qr ?: "",
                    wechatGroupQrUrl = d.global?.wechat_group_qr ?: "",
                    latestVersion = d.current_version ?: "",
                    downloadLink = d.download_url ?: "",
                    loginBgUrl = d.login_bg_url ?: "",
                    loadingBgUrl = d.loading_bg_url ?: "",
                    minVersion = d.min_version ?: "",
                    updateUrl = d.update_url ?: ""
                )
            } else {
                // Logs the server's message if there is one, otherwise the HTTP status code.
                AppLogger.e("配置拉取失败: ${body?.msg ?: "HTTP ${response.code()}"}")
                null
            }
        } catch (e: Exception) {
            AppLogger.e("配置拉取异常: ${e.message}")
            null
        }
    }

    /**
     * 下载图片存入内存，并以 PNG 写入磁盘缓存；已有磁盘缓存时直接读取。
     */
    private suspend fun downloadBitmap(url: String, context: Context?) {
        // 磁盘命中
        if (context != null) {
            // The same disk check as in getBitmap, so preload skips the network for images already
            // saved.
            val diskFile = getDiskCacheFile(context, url)
            if (diskFile.exists() && diskFile.length() > 0) {
                val bmp = BitmapFactory.decodeFile(diskFile.absolutePath)
                if (bmp != null) {
                    synchronized(cachedBitmaps) {
                        cachedBitmaps[url] = bmp
                    }
                    return
                }
            }
        }

        try {
            val request = Request.Builder().url(url).build()
            // execute blocks the calling thread. Both callers run it under Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val bytes = response.body?.bytes()
                if (bytes != null && bytes.isNotEmpty()) {
                    // Bytes that do not decode as an image leave the caches untouched and reach
                    // the failure log.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bmp != null) {
                        synchronized(cachedBitmaps) { cachedBitmaps[url] = bmp }

                        // 落盘
                        if (context != null) {
                            val diskFile = getDiskCacheFile(context, url)
                            runCatching {
                                // The image is re-encoded as lossless PNG, so the disk copy
                                // differs from the downloaded bytes. A write failure is ignored,
                                // and the image stays in memory only.
                                FileOutputStream(diskFile).use { out ->
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                                }
                            }
                        }
                        return
                    }
                }
            }
            response.close()
            AppLogger.w("图片下载失败: ${url.take(60)}...")
        } catch (e: Exception) {
            AppLogger.w("图片下载异常: ${e.message}")
        }
    }

    /**
     * 返回磁盘缓存文件（filesDir/app_img/<url 的 MD5>.png）。
     */
    private fun getDiskCacheFile(context: Context, url: String): File {
        val dir = File(context.filesDir, "app_img")
        // Creating the directory on every lookup lets writers open the file without checking for
        // it first.
        dir.mkdirs()

        // The MD5 of the URL bytes, written as 32 hex characters, gives every URL a fixed-length
        // file name.
        val md5 = MessageDigest.getInstance("MD5")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val persistFile = File(dir, "$md5.png")
        if (persistFile.exists() && persistFile.length() > 0) return persistFile

        // cacheDir 旧文件迁移到 filesDir
        runCatching {
            // A copy in cacheDir/app_img is moved here, replacing an empty target. Errors are
            // ignored, and the filesDir path is returned whether or not the file exists.
            val cacheDir = File(context.cacheDir, "app_img")
            val cacheFile = File(cacheDir, "$md5.png")
            if (cacheFile.exists() && cacheFile.length() > 0) {
                cacheFile.copyTo(persistFile, true)
                cacheFile.delete()
            }
        }

        return persistFile
    }

    /** 清空内存中的配置和图片缓存 */
    fun clear() {
        // Only the memory caches are reset. Preferences and disk files stay, so the next preload
        // may restore from them.
        cachedConfig = null
        synchronized(cachedBitmaps) { cachedBitmaps.clear() }
    }

    /** 简单版本号比较：current >= required → ok */
    fun isVersionAtLeast(current: String, required: String): Boolean {
        // A blank or 0.0.0 requirement always passes.
        if (required.isBlank() || required == "0.0.0") return true
        try {
            // Non-numeric parts count as 0, and the shorter list is padded with 0. So 1.2 equals
            // 1.2.0, and 1.2.beta compares as 1.2.0.
            val curParts = current.split(".").map { it.toIntOrNull() ?: 0 }
            val reqParts = required.split(".").map { it.toIntOrNull() ?: 0 }
            // Example: current 1.10.0 against required 1.9.5 compares 1 = 1, then 10 > 9, and
            // returns true.
            for (i in 0 until maxOf(curParts.size, reqParts.size)) {
                val a = curParts.getOrElse(i) { 0 }
                val b = reqParts.getOrElse(i) { 0 }
                if (a < b) return false
                if (a > b) return true
            }
        } catch (_: Exception) {}
        // Equal versions and any exception both end here and return true.
        return true
    }
}
