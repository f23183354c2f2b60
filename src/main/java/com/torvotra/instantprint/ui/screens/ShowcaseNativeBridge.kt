/*
 * Connects a WebView page to native media picking and low-memory file uploads. The page sends JSON
 * through postMessage. A pick request is passed to the host's onPickRequest callback on the main
 * thread, and the host answers through deliverPicked or deliverPickCancel. Thumbnail building and
 * every upload run on one background worker thread, and only paths that deliverPicked has handed
 * out can be uploaded. Progress and results go back to the page through evalJs, which posts the
 * script onto the WebView's own thread.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * 给 WebView 页面提供原生选图与低内存上传能力。
 *
 * 页面通过 @JavascriptInterface 的 [postMessage] 发来 json；结果统一走 [evalJs] 回调页面的
 * __nativePicked / __nativeUploaded / __nativeProgress。
 *
 * <p>两个能力：
 * <ol>
 *   <li>[handlePick] 经 [onPickRequest] 拉起选图，再为每项生成缩略图（base64 data URL），并返回本地 URI 供上传。</li>
 *   <li>[handleUpload] 从本地 URI 按需读取上传（非 JPEG/PNG 图片先转 JPEG），不经 WebView 传输文件内容。</li>
 * </ol>
 */
class ShowcaseNativeBridge(
    context: Context,
    private val webViewProvider: () -> WebView?,
) {
    /**
     * Only the application context is kept, so the bridge does not hold on to the possibly
     * shorter-lived context passed to the constructor.
     */
    private val appContext = context.applicationContext
    /**
     * This is a getter, so the ContentResolver is fetched again on every use and is not cached.
     */
    private val resolver get() = appContext.contentResolver
    private val main = Handler(Looper.getMainLooper())
    /**
     * There is a single thread, so thumbnail jobs and uploads run one at a time in submission
     * order, and a long upload delays any pick results queued after it. The thread is a daemon, so
     * it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "showcase-native-io").apply { isDaemon = true } }

    // 经 [deliverPicked] 交给页面的本地 URI；上传只接受这些路径。
    private val pickedPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // 上传用的 OkHttpClient；整体超时在各 call 上单独设置。
    private val client: OkHttpClient by lazy {
        // Connect is capped at 30 s and each socket read at 120 s. The write and whole-call limits
        // are 0, which means unbounded. postJson and execute set a per-call timeout on each Call,
        // so the total budget depends on the request.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)   // 不限写超时，整体超时在 call 上单独算
            .callTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** 页面请求选图时在主线程回调 (reqId, kind, count)；选完后调用 [deliverPicked] 或 [deliverPickCancel]。 */
    var onPickRequest: ((reqId: String, kind: String, count: Int) -> Unit)? = null

    /**
     * WebView calls JavascriptInterface methods on a background thread, not the main thread. That
     * is why handlePick posts to the main Handler.
     */
    @JavascriptInterface
    fun postMessage(raw: String) {
        // Unparseable JSON and unknown actions are dropped silently, and the page gets no callback
        // for them.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (json.optString("action")) {
            "pickMedia" -> handlePick(json)
            "upload" -> handleUpload(json)
        }
    }

    // ───────────────────────── 拉图 ─────────────────────────

    private fun handlePick(o: JSONObject) {
        // A blank reqId returns at once with no reply, because there is no id to answer to.
        val reqId = o.optString("reqId").ifBlank { return }
        val kind = o.optString("kind", "image").ifBlank { "image" }
        // A missing, zero or negative count becomes 1. For example, -3 becomes 1.
        val count = o.optInt("count", 1).coerceAtLeast(1)
        // The callback is read once, so reassigning onPickRequest afterwards does not change which
        // callback runs for this request.
        val cb = onPickRequest
        if (cb == null) {                      // 未设置选图回调 → 直接告诉页面取消
            deliverPickCancel(reqId)
            return
        }
        main.post { cb(reqId, kind, count) }   // 在主线程回调
    }

    /** 选图结果：为每个 URI 生成缩略图 data URL 等信息后回调页面；列表为空视为取消。 */
    fun deliverPicked(reqId: String?, uris: List<Uri>?) {
        // Without a reqId the page cannot be answered, so the result is discarded.
        if (reqId.isNullOrBlank()) return
        if (uris.isNullOrEmpty()) {
            deliverPickCancel(reqId)
            return
        }
        // Decoding, scaling and base64 encoding are heavy work, so they run on the worker instead
        // of the caller's thread.
        worker.execute {
            val arr = JSONArray()
            for (uri in uris) {
                // If buildPicked throws for one item, only that item is skipped and the others are
                // still delivered. A failed thumbnail does not throw; it yields an empty thumb.
                val picked = runCatching { buildPicked(uri) }.getOrNull() ?: continue
                // The path is registered before the page sees it, so a later upload of that exact
                // string passes the check in openSource.
                pickedPaths.add(picked.path)
                arr.put(JSONObject().apply {
                    put("path", picked.path)          // 本地 URI 字符串，供上传
                    put("thumb", picked.thumb)        // base64 data URL，供缩略图
                    put("mime", picked.mime)
                    put("size", picked.size)
                    put("name", picked.name)
                })
            }
            // When every item failed, the page gets the same reply as a cancel.
            if (arr.length() == 0) { deliverPickCancel(reqId); return@execute }
            val result = JSONObject().put("", true).put("files", arr)
            // reqId and the serialized result are both passed through JSONObject.quote and become
            // JS string literals. The page therefore receives the result as a string that it must
            // parse itself.
            evalJs("window.__nativePicked(${quoteForJs(reqId)}, ${quoteForJs(result.toString())})")
        }
    }

    /** 通知页面选图已取消。 */
    fun deliverPickCancel(reqId: String) {
        // The cancel payload is a fixed JSON text with ok set to false.
        evalJs("window.__nativePicked(${quoteForJs(reqId)}, ${quoteForJs("{\"ok\":false}")})")
    }

    private data class Picked(val path: String, val thumb: String, val mime: String, val size: Long, val name: String)

    /** 解析 URI → 本地 URI 路径 + 缩略图 data URL + mime/大小/文件名。在 IO 线程调用。 */
    private fun buildPicked(uri: Uri): Picked {
        /**
         * The resolver's type is lowercased. When the resolver returns null or blank, the mime is
         * guessed from the extension in the URI string.
         */
        val mime = resolver.getType(uri)?.lowercase()?.takeIf { it.isNotBlank() } ?: guessMime(uri.toString())
        /**
         * When no display name can be read, the current time in milliseconds is used as the name.
         */
        val name = queryName(uri) ?: System.currentTimeMillis().toString()
        val size = querySize(uri)
        /**
         * Any thumbnail failure becomes an empty thumb, and the item is still delivered.
         */
        val thumb = runCatching {
            if (mime.startsWith("video/")) videoThumb(uri) else imageThumb(uri)
        }.getOrDefault("")
        return Picked(path = uri.toString(), thumb = thumb, mime = mime, size = size, name = name)
    }

    /** 图片缩略图：降采样解码、缩到 ≤256px、按 EXIF 方向旋转后转 JPEG base64 data URL。 */
    private fun imageThumb(uri: Uri): String {
        // This first pass reads only the image dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // An undecodable stream gives outWidth or outHeight of 0 or less, and the item then gets
        // an empty thumb.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return ""
        var sample = 1
        // The sample size doubles while half of either edge is still at least 320. For example,
        // 4000x3000 stops at 8, because 4000/16 = 250 and 3000/16 = 187, and it decodes to about
        // 500x375.
        while (bounds.outWidth / (sample * 2) >= 320 || bounds.outHeight / (sample * 2) >= 320) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second stream is opened because the bounds pass consumed the first one.
        val raw = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return ""
        val scaled = scaleTo(raw, THUMB_MAX)
        // Rotation runs after scaling, so only the small bitmap is rotated.
        val rotated = rotateByExif(uri, scaled)
        return toDataUrl(rotated)
    }

    /** 视频取首帧做缩略图。 */
    private fun videoThumb(uri: Uri): String {
        // The retriever holds native resources, so it is released in the finally block even when
        // setDataSource or frame extraction throws.
        val mr = MediaMetadataRetriever()
        return try {
            mr.setDataSource(appContext, uri)
            // OPTION_CLOSEST_SYNC returns the sync frame nearest time 0. When no frame can be
            // produced, the thumb is empty.
            val frame = mr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return ""
            toDataUrl(scaleTo(frame, THUMB_MAX))
        } finally {
            runCatching { mr.release() }
        }
    }

    /**
     * Proportionally shrinks a bitmap so its longer edge is at most max, and never enlarges it.
     * For example, 500x375 with max 256 gives a ratio of 0.512 and a size of 256x192.
     */
    private fun scaleTo(src: Bitmap, max: Int): Bitmap {
        val w = src.width; val h = src.height
        if (w <= 0 || h <= 0) return src
        val ratio = minOf(1f, max.toFloat() / maxOf(w, h))
        // An image already within bounds is returned unchanged and is not recycled.
        if (ratio >= 1f) return src
        val nw = (w * ratio).toInt(); val nh = (h * ratio).toInt()
        val out = Bitmap.createScaledBitmap(src, nw, nh, true)
        // When a new bitmap was made, the source is recycled, so callers must not use src after
        // this call.
        if (out !== src) src.recycle() // 释放原大图，avoid 双份 Bitmap 峰值
        return out
    }

    /** 读 EXIF 方向，缩略图就地校正。 */
    private fun rotateByExif(uri: Uri, bmp: Bitmap): Bitmap {
        // Orientation is read from a third stream. Any failure, or a missing tag, counts as normal
        // orientation.
        val orient = runCatching {
            resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        // Only the three pure rotations are handled. Mirrored orientations fall to 0 and are left
        // unchanged.
        val deg = when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (deg == 0f) return bmp
        val m = Matrix().apply { postRotate(deg) }
        // For 90 and 270 degrees the output swaps width and height. For example, 256x192 becomes
        // 192x256.
        val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        if (out !== bmp) bmp.recycle()
        return out
    }

    /** Bitmap → data:image/jpeg;base64,…（q=0.7，缩略图本就小） */
    private fun toDataUrl(bmp: Bitmap): String {
        // The bitmap is always recycled in the finally block, even if compress throws, so the
        // caller must not reuse it.
        return try {
            val baos = ByteArrayOutputStream()
            // Quality 70 on a bitmap of at most 256 px keeps the data URL small.
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } finally {
            runCatching { bmp.recycle() }
        }
    }

    // ───────────────────────── 上传（多渠道） ─────────────────────────

    private fun handleUpload(o: JSONObject) {
        // Like picking, a blank reqId ends the request with no reply.
        val reqId = o.optString("reqId").ifBlank { return }
        val path = o.optString("path")
        val url = o.optString("url")
        val mime = o.optString("mime")
        val token = o.optString("token")
        // A maxBytes of 0, negative or absent means no size limit.
        val maxBytes = o.optLong("maxBytes", 0L)
        // The upload queues behind any pending thumbnail jobs on the same single worker.
        worker.execute {
            val result = try {
                // Throwable is caught, so the page always gets exactly one __nativeUploaded reply
                // per accepted request.
                doUpload(reqId, path, url, mime, token, maxBytes)
            } catch (t: Throwable) {
                // 未预料的异常在这里兜底。
                errorJson(msgOf(t))
            }
            // 无论成败都回调页面的 __nativeUploaded。
            evalJs("window.__nativeUploaded(${quoteForJs(reqId)}, ${quoteForJs(result.toString())})")
        }
    }

    private fun doUpload(reqId: String, path: String, url: String, mime: String, token: String, maxBytes: Long): JSONObject {
        // Checks run in order, and the first failure becomes the reply. No network call is made
        // before all of them pass.
        if (path.isBlank() || url.isBlank()) return errorJson("缺少上传参数")
        // openSource returns null for paths never delivered by deliverPicked, for missing files,
        // and for content whose size is unknown or 0.
        var src = openSource(path) ?: return errorJson("找不到本地文件，请重新选择")
        if (src.size <= 0L) return errorJson("文件内容为空")
        // The page's mime wins. Only when it is blank is the type guessed from the source's file
        // name.
        var effMime = mime.ifBlank { guessMime(src.name) }
        if (effMime.isBlank()) return errorJson("认不出文件类型")
        // The limit check uses the original size, before any JPEG conversion. The message uses
        // integer division, so a limit of 1,572,864 bytes is shown as 1.
        if (maxBytes > 0L && src.size > maxBytes) return errorJson("文件不能超过 ${maxBytes / 1024 / 1024}")

        // 非 JPEG/PNG 的图片先转 JPEG：降采样解码再编码，写入临时文件，传完即删。
        var tmpFile: File? = null
        // After conversion, src points at the temporary JPEG and effMime is fixed to image/jpeg.
        // Everything below therefore sees the converted file.
        if (needsJpegConversion(effMime)) {
            val converted = runCatching { convertToJpeg(src) }.getOrNull()
                ?: return errorJson("这张照片格式不支持，请换一张")
            src = converted.first
            tmpFile = converted.second
            effMime = "image/jpeg"
        }

        // Either the mime or the file name can mark the source as video.
        val isVideo = effMime.startsWith("video/") || looksVideo(src.name)
        // 先尝试 OSS 直传分片；返回 null 时回退中转：大视频分片上传，其余整文件上传。
        val result = uploadOssDirect(reqId, src, effMime, url, token)
            ?: if (isVideo && src.size > CHUNK_THRESHOLD) {
                // The relay path uses chunks only for video larger than CHUNK_THRESHOLD (8 MiB). A
                // 20 MB mp4 is chunked, while a 5 MB video or any image is sent in one request.
                uploadChunked(reqId, src, effMime, url, token)
            } else {
                uploadSingle(reqId, src, effMime, url, token)
            }
        // The temporary file is deleted only after whichever upload path ran has returned.
        tmpFile?.delete()   // 转换用临时 JPEG 传完即删
        return result
    }

    /** OSS 直传分片上传（低内存版）。
     *  流程：init 拿各分片预签名 PUT URL → 最多 [OSS_CONC] 个线程并发「读分片→PUT→取 ETag」→ complete。
     *  每个线程同时只持有一个分片的字节，不是整个文件。
     *  返回 null 表示可回退中转；返回非 null 是终态（成功 or 不可重试失败）。
     */
    private fun uploadOssDirect(reqId: String, src: Source, effMime: String, uploadUrl: String, token: String): JSONObject? {
        // Without a token, the direct path is skipped and the upload falls back to the relay.
        if (token.isBlank()) return null // mpu 鉴权需 token
        val mpuBase = mpuBaseOf(uploadUrl) ?: return null // 非标 URL 不猜，直接中转
        val initBody = JSONObject().put("size", src.size).put("mime", effMime).put("name", src.name).toString()
            .toRequestBody(JSON_MEDIA)
        // postJson never throws. A network failure comes back as code 0 with the exception
        // message, which fails to parse as JSON below and so leads to the fallback.
        val (initCode, initText) = postJson("$mpuBase/init", initBody, token, 30000L)
        // The body is parsed before the HTTP code is checked. A non-JSON body and a non-200 status
        // both lead to the fallback.
        val initJson = runCatching { JSONObject(initText) }.getOrNull() ?: return null
        if (initCode != 200) return null
        if (initJson.optInt("code", -1) != 0) {
            // 401 与 4030～4032 为终态，直接返回结果；其余回退中转。
            val c = initJson.optInt("code", 0)
            return when (c) {
                4030, 4031, 4032, 401 -> parseResult(initCode, initText) // 终态
                else -> null // 其余 → 回退中转
            }
        }
        val data = initJson.optJSONObject("data") ?: return null
        val sess = data.optString("sess")
        // part_size is clamped to between 256 KiB and 16 MiB, and defaults to 4 MiB.
        val partSize = data.optLong("part_size", 4L * 1024 * 1024).coerceIn(256 * 1024L, 16L * 1024 * 1024)
        val partsArr = data.optJSONArray("parts") ?: return null
        val n = partsArr.length()
        if (sess.isBlank() || n <= 0) return null
        // partNumbers[i] = 第 i 项的分片编号（缺省 i+1）；partUrls[i] = 其预签名 url_ct。
        val partNumbers = IntArray(n) { i -> partsArr.optJSONObject(i)?.optInt("", i + 1) ?: (i + 1) }
        val partUrls = arrayOfNulls<String>(n)
        for (i in 0 until n) {
            // If any entry lacks url_ct, the whole direct path is abandoned before any byte is
            // sent.
            val url = partsArr.optJSONObject(i)?.optString("url_ct")?.takeIf { it.isNotBlank() } ?: return null
            partUrls[i] = url
        }

        // Progress counts the total bytes of finished parts, so parts may finish in any order.
        val sent = reporter(reqId, src.size) // 进度按「已上传的总字节」算，允许乱序完成
        val etags = arrayOfNulls<String>(n)
        // Threads claim parts through this shared counter, so each part is uploaded by exactly one
        // thread, in no fixed order.
        val nextIdx = AtomicInteger(0)
        val sentGlobal = AtomicLong(0L)
        // The first error message wins through compareAndSet. Once it is set, every thread stops
        // claiming new parts and stops retrying.
        val fatal = AtomicReference<String?>(null)
        // partFatal is not checked by the loops, so other threads keep uploading their parts. The
        // fallback is decided only after all threads have joined.
        val partFatal = AtomicReference<Boolean?>(null) // 分片成功但无 ETag → 整体回退中转
        // There are at most OSS_CONC threads, and never more than there are parts. A single part
        // gets one thread.
        val threadCount = minOf(OSS_CONC, n)
        val threads = List(threadCount) {
            Thread uploadPart@{
                while (fatal.get() == null) {
                    val i = nextIdx.getAndIncrement()
                    if (i >= n) break
                    // The offset comes from the part number, not the array index. With 4 MiB parts
                    // and a 10,000,000-byte file, part 3 starts at 8,388,608 and is 1,611,392
                    // bytes long.
                    val startOff = (partNumbers[i] - 1).toLong() * partSize
                    val partLen = minOf(partSize, src.size - startOff).toInt()
                    // Each thread holds only the bytes of the part it is currently sending.
                    val body = readSlice(src, startOff, partLen) // 按需读该 part，不囤列表
                    if (body == null) { fatal.compareAndSet(null, "读取本地文件失败（第 ${partNumbers[i]}"); return@uploadPart }
                    var att = 0
                    while (fatal.get() == null) {
                        // Each part gets up to 3 PUT attempts, with waits of 600 ms and then 1200
                        // ms between them.
                        att++
                        val etag = putPart(partUrls[i]!!, body)
                        // A null from putPart means the PUT succeeded but returned no ETag.
                        // Retrying cannot help, so the whole upload is sent through the relay
                        // instead.
                        if (etag == null) { partFatal.set(true); return@uploadPart } // 无 ETag → 全体回退
                        // An empty string means a retryable failure. A non-empty ETag is stored
                        // and its length is added to the shared progress total.
                        if (etag.isNotEmpty()) { etags[i] = etag; sent(sentGlobal.addAndGet(partLen.toLong())); break }
                        if (att >= 3) { fatal.compareAndSet(null, "分片上传失败（第 ${partNumbers[i]}"); return@uploadPart }
                        sleepQuietly(600L * att) // 失败 → 退避重试
                    }
                }
            }
        }
        // All threads are started before any join, so parts upload concurrently while the worker
        // thread blocks until they finish.
        for (t in threads) t.start()
        for (t in threads) t.join()
        val errFat = fatal.get()
        // A read or retry failure aborts the session and becomes a terminal error, with no relay
        // fallback.
        if (errFat != null) { abortMpu(mpuBase, sess, token); return errorJson(errFat) }
        // A missing ETag aborts the session, and the null return makes doUpload fall back to the
        // relay, which sends the whole file again.
        if (partFatal.get() == true || etags.any { it == null }) { abortMpu(mpuBase, sess, token); return null }

        val partsJson = JSONArray()
        // Parts are listed in array order, each with its number and the ETag collected for it.
        for (i in 0 until n) partsJson.put(JSONObject().put("", partNumbers[i]).put("etag", etags[i]))
        val completeBody = JSONObject().put("parts", partsJson).toString().toRequestBody(JSON_MEDIA)
        var attempt = 0
        while (true) {
            attempt++
            val (cc, ct) = postJson("$mpuBase/$sess/complete", completeBody, token, 300000L) // 合并给 5 分钟超时
            // Success, or a terminal auth code in the body, returns at once. Any other outcome is
            // retried.
            if (cc == 200) {
                val cj = runCatching { JSONObject(ct) }.getOrNull()
                if (cj != null && cj.optInt("code", -1) == 0) return parseResult(cc, ct)
                val c = cj?.optInt("code", 0) ?: 0
                if (c == 401 || c == 4031 || c == 4032) return parseResult(cc, ct) // 终态
            }
            // After 3 attempts the session is aborted. If the last attempt failed at the network
            // level (code 0), the result is null and the relay is used; otherwise the server's
            // reply becomes the error. Waits between attempts are 800 ms and then 1600 ms.
            if (attempt >= 3) { abortMpu(mpuBase, sess, token); return if (cc == 0) null else parseResult(cc, ct) }
            sleepQuietly(800L * attempt)
        }
    }

    /** 由中转上传 url（以 /upload 结尾）推出分片直传 base。非此形式返回 null（不猜、回退中转）。 */
    private fun mpuBaseOf(uploadUrl: String): String? {
        // A URL ending in /upload has that suffix removed, so …/api/upload becomes …/api. Anything
        // else, including a query string after /upload, gives null.
        val lead = uploadUrl.trimEnd(*charArrayOf())
        if (!lead.endsWith("/upload")) return null
        return lead.removeSuffix("/upload") + ""
    }

    /** 取消分片会话（best-effort，失败忽略）。 */
    private fun abortMpu(mpuBase: String, sess: String, token: String) {
        // The abort call has an empty body and a 15 s timeout, and its result and any exception
        // are ignored.
        runCatching { postJson("$mpuBase/$sess/abort", ByteArray(0).toRequestBody(JSON_MEDIA), token, 15000L) }
    }

    /** 按需读 src 的 [startOffset, +len) 字节成独立数组；每次新开流并跳到偏移。 */
    private fun readSlice(src: Source, startOffset: Long, len: Int): ByteArray? = runCatching {
        // Every call opens a fresh stream, so concurrent threads never share a stream position.
        src.open().use { ins ->
            var skip = startOffset
            // skip may skip fewer bytes than asked, so it loops. A skip that returns 0 or less
            // counts as failure, which avoids spinning forever.
            while (skip > 0) { val s = ins.skip(skip); if (s <= 0) return@runCatching null; skip -= s }
            // A new array of exactly len bytes is made per call. It is reused across retries of
            // the same part.
            val buf = ByteArray(len)
            var got = 0
            while (got < len) {
                val n = ins.read(buf, got, len - got)
                if (n <= 0) return@runCatching null // 流提前结束 → 失败
                got += n
            }
            buf
        }
    }.getOrNull()

    /** PUT 一片；成功返回 ETag；请求失败或异常返回空串（调用方重试）；成功但没有 ETag 头 → null（不可重试）。 */
    private fun putPart(url: String, bytes: ByteArray): String? = runCatching {
        // No Authorization header is sent. The part URL from init is used exactly as given.
        client.newCall(
            Request.Builder()
                .url(url)
                .put(bytes.toRequestBody(PART_CT))
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) return@use ""           // 5xx/4xx → 重试
            // A success response without an ETag header returns null, which tells the caller not
            // to retry.
            val etag = resp.header("ETag") ?: resp.header("etag") ?: return@use null  // 没 ETag = 不可重试
            etag.trim().trim(*charArrayOf())
        }
    }.getOrElse { "" }  // 异常 → 空串，重试

    /**
     * Never throws. Any failure, including a timeout, returns code 0 with the exception message as
     * the text.
     */
    private fun postJson(url: String, body: RequestBody, token: String, timeoutMs: Long): Pair<Int, String> = try {
        val req = Request.Builder().url(url).post(body).apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }.build()
        // The timeout applies to the whole call: connect, write and reading the response.
        val call = client.newCall(req).also { it.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) }
        // If the body cannot be read, the text is empty.
        call.execute().use { resp -> resp.code to runCatching { resp.body?.string() }.getOrNull().orEmpty() }
    } catch (t: Throwable) { 0 to (t.message ?: "") }

    /**
     * Only image types other than JPEG and PNG are converted. For example, image/heic is
     * converted, while image/png and any video type are not.
     */
    private fun needsJpegConversion(mime: String): Boolean =
        mime.startsWith("image/") && mime != "image/jpeg" && mime != "image/png" && mime != ""

    /** 降采样解码（长边 ≤4096）后编码为 JPEG（q=92），写入缓存目录临时文件并返回新的源与该文件。 */
    private fun convertToJpeg(src: Source): Pair<Source, File>? {
        // Works like imageThumb but with a 4096 bound. The long edge stays at most 4096 px, which
        // limits the decoded size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        src.open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // A 9000x6000 image gives sample 2 (9000/4 = 2250 stops the loop) and decodes to
        // 4500x3000, which scaleTo shrinks to 4096x2730. An 8000x6000 image keeps sample 1,
        // because 4000 is below 4096.
        while (bounds.outWidth / (sample * 2) >= 4096 || bounds.outHeight / (sample * 2) >= 4096) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = src.open().use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val scaled = scaleTo(raw, 4096)
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 92, baos)
        // scaleTo has already recycled raw if it made a new bitmap, so exactly one live bitmap
        // remains and it is freed here.
        if (scaled !== raw) scaled.recycle() else raw.recycle()
        // nanoTime keeps names distinct across conversions in the cache directory.
        val tmp = File(appContext.cacheDir, "showcase_jpg_${System.nanoTime()}.jpg")
        tmp.writeBytes(baos.toByteArray())
        // The returned source reads the temporary file. Its size is the encoded JPEG length, not
        // the original file size.
        return Source(tmp.name, tmp.length()) { tmp.inputStream() } to tmp
    }

    /** 整文件单次上传；网络异常时对大于 1MB 的文件重试一次。 */
    private fun uploadSingle(reqId: String, src: Source, effMime: String, uploadUrl: String, token: String): JSONObject {
        // A new progress reporter is made for each upload.
        val sent = reporter(reqId, src.size)
        // 请求体每次写出都重新打开源流，边读边写并上报进度。
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = effMime.toMediaTypeOrNull()

            // With a known length, the request is sent with a Content-Length header rather than
            // chunked transfer encoding.
            override fun contentLength(): Long = src.size

            override fun writeTo(sink: BufferedSink) {
                src.open().use { ins ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var written = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        written += n
                        sent(written)
                    }
                }
            }
        }
        // The mime is appended as a query parameter with & or ?, depending on whether the URL
        // already has a query. URLEncoder turns image/jpeg into image%2Fjpeg.
        val sendUrl = if (uploadUrl.contains("?")) "$uploadUrl&mime=${URLEncoder.encode(effMime, "UTF-8")}" else "$uploadUrl?mime=${URLEncoder.encode(effMime, "UTF-8")}"
        var attempt = 0
        while (true) {
            attempt++
            try {
                // The timeout scales with the file size through timeoutFor.
                val resp = execute(sendUrl, body, token, src.size)
                val text = runCatching { resp.body?.string() }.getOrNull().orEmpty()
                // 413 为网关拦截，单独提示。
                if (resp.code == 413) return errorJson("文件太大，上传被网关拦下了")
                return parseResult(resp.code, text)
            } catch (e: IOException) {
                // Only IOExceptions are retried, and only once, after 800 ms, for files over
                // 1,048,576 bytes. HTTP error replies are never retried here.
                if (attempt < 2 && src.size > 1024 * 1024) { sleepQuietly(800); continue } // 大于 1MB 的文件出错时整文件重试一次
                return errorJson(e.message ?: "")
            }
        }
    }

    /** 分片上传：init → 顺序 chunk(按需读 chunk_size，≤16MB 峰值) → complete */
    private fun uploadChunked(reqId: String, src: Source, effMime: String, uploadUrl: String, token: String): JSONObject {
        // 1) init
        val initBody = JSONObject().put("size", src.size).put("mime", effMime).toString().toRequestBody("application/json".toMediaType())
        // Chunk endpoints hang off the relay URL. For example, …/upload becomes
        // …/upload-chunk/init.
        val chunkBase = uploadUrl + "-chunk"
        // Passing size 0 makes timeoutFor return its 120 s floor.
        val initRes = runCatching { execute("$chunkBase/init", initBody, token, 0L) }
        if (initRes.isFailure) return errorJson(initRes.exceptionOrNull()?.message ?: "")
        val initResp = initRes.getOrThrow()
        val initText = runCatching { initResp.body?.string() }.getOrNull().orEmpty()
        val initJson = runCatching { JSONObject(initText) }.getOrNull()
        // Any init failure is passed to parseResult, which turns it into an error using the
        // server's msg or the HTTP code.
        if (initResp.code != 200 || initJson == null || initJson.optInt("code", -1) != 0) {
            return parseResult(initResp.code, initText)
        }
        val data = initJson.optJSONObject("data") ?: return errorJson("上传初始化失败")
        val uid = data.optString("upload_id").ifBlank { return errorJson("上传初始化失败") }
        // chunk_size is clamped to between 256 KiB and 16 MiB, which bounds the buffer allocated
        // below.
        val chunkSize = data.optInt("chunk_size", DEFAULT_CHUNK).coerceIn(256 * 1024, 16 * 1024 * 1024)

        // 2) 顺序 chunk：按需读 [chunkSize] 字节一片发一片；峰值内存恒定一个 chunk。
        val sent = reporter(reqId, src.size)
        var offset = 0L
        try {
            // One stream is read front to back, and one buffer is reused for every chunk.
            src.open().use { ins ->
                val buf = ByteArray(chunkSize)
                while (true) {
                    var got = 0
                    // read may return fewer bytes than requested, so the buffer is filled until it
                    // is full or the stream ends.
                    while (got < chunkSize) {
                        val n = ins.read(buf, got, chunkSize - got)
                        if (n <= 0) break
                        got += n
                    }
                    // A read of 0 bytes means end of stream, and the loop stops.
                    if (got <= 0) break
                    // 最后一片不足 chunkSize 时复制出实际长度的小片。
                    val part = if (got == chunkSize) buf else buf.copyOf(got)
                    // The offset sent with each chunk is the count of bytes already appended.
                    appendChunk(chunkBase, uid, offset, part, token)
                    offset += got
                    sent(offset)
                }
            }
        } catch (e: IOException) {
            return errorJson(e.message ?: "")
        }
        // 实际读到的字节数须等于声明的 size。
        if (offset != src.size) return errorJson("文件读取不完整，请重新选择")

        // 3) complete：size 传 0，超时取默认 120s
        val resp = runCatching {
            // The empty body has no media type, and size 0 gives the 120 s timeout.
            execute("$chunkBase/$uid/complete", ByteArray(0).toRequestBody(null), token, 0L)
        }
        return if (resp.isSuccess) {
            val r = resp.getOrThrow()
            val text = runCatching { r.body?.string() }.getOrNull().orEmpty()
            parseResult(r.code, text)
        } else errorJson(resp.exceptionOrNull()?.message ?: "")
    }

    /**
     * Makes at most two attempts. A bad reply on the first attempt retries at once, while an
     * IOException on the first attempt waits 600 ms first. The second failure throws, using the
     * server's msg when there is one.
     */
    private fun appendChunk(chunkBase: String, uid: String, offset: Long, bytes: ByteArray, token: String) {
        var attempt = 0
        while (true) {
            attempt++
            try {
                // A 4 MiB chunk works out to 20 s, which timeoutFor raises to its 120 s floor.
                val resp = execute("$chunkBase/$uid?offset=$offset", bytes.toRequestBody("application/octet-stream".toMediaType()), token, bytes.size.toLong())
                val text = runCatching { resp.body?.string() }.getOrNull().orEmpty()
                if (resp.code == 200 && runCatching { JSONObject(text).optInt("code", -1) == 0 }.getOrDefault(false)) return
                if (attempt >= 2) throw IOException(runCatching { JSONObject(text).optString("msg") }.getOrNull().orEmpty().ifBlank { "分片上传失败（HTTP ${resp.code}" })
            } catch (e: IOException) {
                if (attempt >= 2) throw e
                sleepQuietly(600)
            }
        }
    }

    /** POST 请求；客户端超时按 [size] 由 [timeoutFor] 计算。 */
    private fun execute(url: String, body: RequestBody, token: String, size: Long): Response {
        // The bearer token is added only when it is non-blank.
        val req = Request.Builder()
            .url(url).post(body)
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
        // The timeout is about 1 s per 200 KiB, bounded to between 120 s and 600 s. A 50 MiB file
        // (52,428,800 bytes) gets 256 s, and a 300 MiB file would get 1536 s, which is capped at
        // 600 s.
        val timeoutMs = timeoutFor(size)
        return client.newCall(req).also { it.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) }.execute()
    }

    /** 按文件大小估算超时（ms），限定在 [120s, 600s]；size 未知（≤0）时取 120s。 */
    private fun timeoutFor(size: Long): Long = if (size <= 0) 120_000L else
        (size / (200L * 1024L) * 1000L).coerceIn(120_000L, 600_000L) // ~200KB/s；120s 最底，600s ceiling

    /**
     * Success requires body code 0 and a non-blank data.url. A code 0 reply without a url falls
     * through to the error branch.
     */
    private fun parseResult(code: Int, text: String): JSONObject {
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (json != null && json.optInt("code", -1) == 0) {
            val d = json.optJSONObject("data")
            val url = d?.optString("url").orEmpty()
            // The success object carries the url plus usage and media fields, each with a default
            // when the server omits it.
            if (url.isNotBlank()) return JSONObject()
                .put("", true)
                .put("url", url)
                .put("kind", d?.optString("kind") ?: "image")
                // 用量字段直接透传给页面。
                .put("bytes", d?.optLong("file_bytes", 0L) ?: 0L)
                .put("remaining", d?.optLong("remaining_bytes", 0L) ?: 0L)
                .put("cover_url", d?.optString("cover_url").orEmpty())
                .put("width", d?.optInt("width", 0) ?: 0)
                .put("height", d?.optInt("height", 0) ?: 0)
        }
        // 网关 413 单独提示。
        if (code == 413) return errorJson("文件太大，上传被网关拦下了")
        // Without a server msg, the error text is the HTTP code, for example "502", or "0" when
        // the request never completed.
        val m = json?.optString("msg").orEmpty().ifBlank { "$code" }
        return errorJson(m)
    }

    // ─────────────────────── 本地源 ───────────────────────

    /** 本地源：名称、大小；open() 每次新开一个流。 */
    internal class Source(val name: String, val size: Long, private val opener: () -> InputStream) {
        /**
         * Each call returns a new stream that the caller must close.
         */
        fun open(): InputStream = opener()
    }

    /** 把 path 映射成 [Source]：本地文件 or content:// URI → 每次 open() 新开流。 */
    private fun openSource(path: String): Source? {
        // Only exact strings previously delivered by deliverPicked are accepted. Anything else is
        // reported to the page as a missing file.
        if (path !in pickedPaths) return null
        return when {
            path.startsWith("content://") -> {
                val uri = Uri.parse(path)
                val sz = querySize(uri)
                val name = queryName(uri) ?: "upload"
                // A content URI with unknown or zero size is rejected. The opener throws
                // IOException when the resolver returns no stream.
                if (sz <= 0L) null else Source(name, sz) { resolver.openInputStream(uri) ?: throw IOException("无法读取文件") }
            }
            else -> {
                val localPath = if (path.startsWith("file://")) Uri.parse(path).path.orEmpty() else path
                val f = File(localPath)
                if (!f.exists() || !f.isFile) null else Source(f.name, f.length()) { f.inputStream() }
            }
        }
    }

    // ─────────────────────── 工具 ───────────────────────

    private fun querySize(uri: Uri): Long {
        // The size comes from OpenableColumns.SIZE first. A null column or a query failure falls
        // through to the file descriptor length.
        val cursorSize = runCatching {
            resolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
        }.getOrNull()
        if (cursorSize != null) return cursorSize
        // An unknown descriptor length, or any failure, gives 0, which callers treat as unusable.
        return runCatching { resolver.openAssetFileDescriptor(uri, "")?.use { if (it.length > 0) it.length else 0L } }.getOrNull() ?: 0L
    }

    /**
     * Returns null when the query fails, returns no row, or the name column is null.
     */
    private fun queryName(uri: Uri): String? = runCatching {
        resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
    }.getOrNull()

    /** 百分比有变化且距上次上报 ≥100ms（或已到 100）时才上报进度。 */
    private fun reporter(reqId: String, total: Long): (Long) -> Unit {
        // These variables are captured by the returned lambda, so each reporter tracks its own
        // last percentage and time.
        var lastPct = -1
        var lastTime = 0L
        return { bytes ->
            val pct = if (total > 0L) (bytes * 100 / total).toInt().coerceIn(0, 100) else 0
            val now = SystemClock.elapsedRealtime()
            // A percentage is sent only when it changed and at least 100 ms have passed. The
            // change to 100 skips the time check, so completion is always shown.
            if (pct != lastPct && (now - lastTime >= 100L || pct >= 100)) {
                lastPct = pct
                lastTime = now
                evalJs("window.__nativeProgress(${quoteForJs(reqId)}, $pct)")
            }
        }
    }

    /** 在 WebView 所在线程执行一段 JS 回调页面。 */
    private fun evalJs(script: String) {
        // Without a WebView, the script is dropped and the page never hears the result.
        val web = webViewProvider() ?: return
        // evaluateJavascript must run on the WebView's thread, so the script is posted there. Any
        // exception it throws is swallowed.
        web.post { runCatching { web.evaluateJavascript(script, null) } }
    }

    /**
     * quote produces a double-quoted, escaped string that is also valid as a JavaScript string
     * literal.
     */
    private fun quoteForJs(s: String): String = JSONObject.quote(s)

    private fun errorJson(msg: String): JSONObject = JSONObject().put("", false).put("msg", msg)

    /** 异常 → 提示文字（前 120 字）。 */
    private fun msgOf(t: Throwable): String = (t.message ?: t.javaClass.simpleName).take(120).ifBlank { "" }

    /**
     * An interrupted sleep is swallowed, and the caller continues at once.
     */
    private fun sleepQuietly(ms: Long) = runCatching { Thread.sleep(ms) }.let { }

    /**
     * The extension is the text after the last dot, lowercased. A name with no dot matches
     * nothing. For example, IMG_1.HEIC maps to image/heic, which is then converted to JPEG.
     */
    private fun guessMime(name: String): String {
        val lower = name.lowercase()
        return when (lower.substringAfterLast('.', "")) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> ""
            "heic", "heif" -> "image/heic"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            else -> ""
        }
    }

    private fun looksVideo(name: String): Boolean {
        val ext = name.lowercase().substringAfterLast('.', "")
        return ext == "" || ext == "" || ext == ""
    }

    companion object {
        /**
         * The longest edge, in pixels, of both image and video thumbnails.
         */
        private const val THUMB_MAX = 256
        private const val DEFAULT_CHUNK: Int = 4 * 1024 * 1024          // 分片中转默认 chunk 大小
        private const val OSS_CONC = 3                                    // OSS 直传分片并发线程数
        private const val CHUNK_THRESHOLD: Long = 8L * 1024L * 1024L     // 视频超过 8MB 走分片中转
        /**
         * The media type for the direct path's init, complete and abort calls.
         */
        private val JSON_MEDIA: MediaType = "application/json".toMediaType()
        /**
         * The media type for the bodies of presigned part PUTs.
         */
        private val PART_CT: MediaType = "application/octet-stream".toMediaType()
    }
}
