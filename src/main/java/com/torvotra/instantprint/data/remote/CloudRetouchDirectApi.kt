/*
 * Talks to a cloud retouch web gateway for one caller-supplied bearer token: it gets an upload
 * ticket, PUTs the original image bytes to the signed storage URL, submits a task, polls its
 * status, fetches the parameter panel and downloads the result bytes. Calls chain in that order:
 * object_key and public_url from uploadPresign feed submit, the task_id from submit feeds query,
 * and result_url feeds download. Gateway calls pass through webPost or webGet into executeEnvelope
 * and executeJson, which turn network errors, non-2xx replies, non-JSON bodies and nonzero
 * envelope codes into CloudDirectException. Every public call shares one OkHttpClient and runs on
 * Dispatchers.IO.
 */
package com.torvotra.instantprint.data.remote

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云修图**直连** web-gateway 的线路。
 *
 * 流程：
 *  1. [uploadPresign]：POST `/web/cloud-retouch/upload-presign` 拿 OSS 直传凭证
 *     （upload_url / object_key / public_url）
 *  2. [putToOss]：把原图字节 PUT 直传 OSS（不经 gateway）
 *  3. [submit]：POST `/web/cloud-retouch/submit` 提交任务
 *  4. [query]：POST `/web/cloud-retouch/query` 轮询状态（返回 result_url / progress）
 *  5. [download]：GET result_url 下载结果图字节
 *
 * 鉴权：本类只吃外部传入的 jwt，以 Bearer 头发送，本类不触登录。
 *
 * 响应信封：{code, msg, data}——**code 0 = 成功**。
 */
object CloudRetouchDirectApi {

    /**
     * Each path is appended by plain string concatenation and already starts with "/", so no
     * separator is added between base and path.
     */
    private val WEB_BASE = com.torvotra.instantprint.util.BackendHost.url("gateway", "https://gateway.example/api/v1")

    /**
     * 原图 PUT 到 OSS 时随 `Cache-Control` 头原样发送的缓存指令。
     */
    const val OSS_CACHE_CONTROL: String = "public, max-age=31536000, immutable"

    // 大图上传 + 修图可能较慢，读写超时留足。
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Used only for gateway JSON bodies; putToOss builds its media type from the caller's
     * contentType instead.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ---- 1. 申请 OSS 直传凭证 ----

    /**
     * 申请 OSS 直传凭证。
     * - POST {WEB_BASE}/web/cloud-retouch/upload-presign
     * - Authorization: Bearer {jwt}
     * - Body: {"filename":"photo.jpg","content_type":"image/jpeg","size":512000}
     *
     * 返回 code≠0 或 upload_url / object_key 缺失时抛 [CloudDirectException]
     * （"云存储暂不可用，请稍后重试"）。
     */
    suspend fun uploadPresign(
        jwt: String,
        filename: String,
        contentType: String,
        size: Int,
    ): CloudUploadTicket = withContext(Dispatchers.IO) {
        // size is an Int, so the declared file size cannot exceed Int.MAX_VALUE bytes.
        val body = JSONObject()
            .put("filename", filename)
            .put("content_type", contentType)
            .put("size", size)
            .toString()
        val data = webPost("/web/cloud-retouch/upload-presign", jwt, body)
        // A missing key yields an empty string here, so the emptiness check below covers both
        // absent and blank values.
        val uploadUrl = data.optString("upload_url")
        val objectKey = data.optString("object_key")
        // public_url is not checked and may reach the ticket as an empty string.
        if (uploadUrl.isNotEmpty() && objectKey.isNotEmpty()) {
            CloudUploadTicket(
                uploadUrl = uploadUrl,
                publicUrl = data.optString("public_url"),
                objectKey = objectKey,
            )
        } else {
            // Reached even when the envelope code was 0, so a successful envelope with incomplete
            // data still fails.
            throw CloudDirectException(1500, "云存储暂不可用，请稍后重试")
        }
    }

    // ---- 2. 原图字节 PUT 直传 OSS（不经 gateway）----

    /**
     * 把原图字节 PUT 到 [uploadUrl]（OSS 签名 URL）。
     * - PUT uploadUrl  Body=原图二进制  Header: Content-Type=[contentType]、Cache-Control=[OSS_CACHE_CONTROL]
     * - 连接失败 → 抛 [CloudDirectException]（code -1）；非 2xx → 抛 [CloudDirectException]（带 HTTP code）。
     * 该请求**不带 Bearer**。
     */
    suspend fun putToOss(uploadUrl: String, bytes: ByteArray, contentType: String): Unit =
        withContext(Dispatchers.IO) {
            // No Authorization header is sent; the request carries only the signed URL, the
            // content type and the cache header. toMediaType throws IllegalArgumentException on a
            // malformed contentType before any network call.
            val req = Request.Builder()
                .url(uploadUrl)
                .header("Content-Type", contentType)
                // 缓存指令伴头，随上传原样发送
                .header("Cache-Control", OSS_CACHE_CONTROL)
                .put(bytes.toRequestBody(contentType.toMediaType()))
                .build()
            val response = try {
                client.newCall(req).execute()
            } catch (e: IOException) {
                // Only IOException from connecting or transferring is wrapped; the message falls
                // back to a generic hint when the exception has none.
                throw CloudDirectException(-1, "原图上传失败：${e.message ?: "请检查网络后重试"}")
            }
            // use closes the response; on success the body is discarded and the call returns Unit.
            response.use { resp ->
                if (!resp.isSuccessful) {
                    throw CloudDirectException(resp.code, "原图上传失败（HTTP ${resp.code}）")
                }
            }
        }

    // ---- 3. 提交修图任务 ----

    /**
     * 提交修图任务。
     * - POST {WEB_BASE}/web/cloud-retouch/submit
     * - Authorization: Bearer {jwt}
     * - Body: {"object_key":"...","original_url":"...","original_name":"...","params":{<预设/滑杆键值对>},"mode":"pro"}
     * 返回 task_id；空则抛异常。
     *
     * [mode] = 修图模式（默认 "pro"）。
     * [originalName] = 原图原名，可为空串。
     */
    suspend fun submit(
        jwt: String,
        originalKey: String,
        publicUrl: String,
        presetValues: String,
        mode: String = "pro",
        originalName: String = "",
    ): String = withContext(Dispatchers.IO) {
        // JSONObject(presetValues) throws JSONException when the text is not a JSON object, which
        // happens before any request is sent. original_name is always sent, as an empty string by
        // default.
        val body = JSONObject()
            .put("object_key", originalKey)
            .put("original_url", publicUrl)
            .put("original_name", originalName)
            // presetValues 是 {preset, slider...} 键值对，原样作为 params 透传
            .put("params", JSONObject(presetValues))
            .put("mode", mode)
            .toString()
        val data = webPost("/web/cloud-retouch/submit", jwt, body)
        val taskId = data.optString("task_id")
        // Code 2001 is also used by download for a missing body.
        if (taskId.isEmpty()) throw CloudDirectException(2001, "服务端未返回 task_id")
        taskId
    }

    // ---- 4. 轮询任务状态 ----

    /**
     * 查任务状态。
     * - POST {WEB_BASE}/web/cloud-retouch/query
     * - Authorization: Bearer {jwt}
     * - Body: {"task_id":"..."}
     * @return [CloudDirectQuery]：状态归一为 succeeded / failed / queued，其他→running（继续轮询）。
     */
    suspend fun query(jwt: String, taskId: String): CloudDirectQuery = withContext(Dispatchers.IO) {
        val body = JSONObject().put("task_id", taskId).toString()
        val data = webPost("/web/cloud-retouch/query", jwt, body)
        // Lowercasing lets "SUCCESS" or "Done" map to succeeded. A missing status becomes "" and
        // falls into else, so the caller keeps polling as running.
        val raw = data.optString("status").lowercase()
        val norm = when (raw) {
            "success" -> "succeeded"
            "succeeded" -> "succeeded"
            "finished" -> "succeeded"
            "done" -> "succeeded"
            "failed" -> "failed"
            "error" -> "failed"
            "canceled" -> "failed"
            "cancelled" -> "failed"
            "queued" -> "queued"
            "pending" -> "queued"
            "waiting" -> "queued"
            else -> "running"
        }
        // result_url and message are empty strings when absent, and progress defaults to 0.
        CloudDirectQuery(
            status = norm,
            resultUrl = data.optString("result_url"),
            message = data.optString("message"),
            progress = data.optInt("progress", 0),
        )
    }

    // ---- 5. 拉取修图参数面板 ----

    /**
     * 拉取修图参数面板。
     * - GET {WEB_BASE}/web/cloud-retouch/params
     * - Authorization: Bearer {jwt}
     * data 含 { presets[], sliders[], groups[] } → 解析为 [CloudDirectParams]。
     */
    suspend fun fetchParams(jwt: String): CloudDirectParams = withContext(Dispatchers.IO) {
        val data = webGet("/web/cloud-retouch/params", jwt)
        val presets = mutableListOf<CloudDirectPreset>()
        // A missing presets array is treated as empty, and the same holds for sliders and groups
        // below.
        val presetArr = data.optJSONArray("presets") ?: JSONArray()
        for (i in 0 until presetArr.length()) {
            // Non-object entries are skipped; presets with an empty key are still kept, unlike
            // sliders.
            val p = presetArr.optJSONObject(i) ?: continue
            presets += CloudDirectPreset(
                key = p.optString("key"),
                name = p.optString("name"),
                values = p.optJSONObject("values") ?: JSONObject(),
            )
        }
        val sliders = mutableListOf<CloudDirectSlider>()
        val sliderArr = data.optJSONArray("sliders") ?: JSONArray()
        for (i in 0 until sliderArr.length()) {
            val s = sliderArr.optJSONObject(i) ?: continue
            val key = s.optString("key")
            // Sliders without a key are dropped, since the key doubles as the label fallback.
            if (key.isEmpty()) continue
            // A missing group defaults to "skin". step is forced to at least 1, so 0 or -5 becomes
            // 1; min and max are not checked against each other.
            sliders += CloudDirectSlider(
                group = s.optString("group", "skin"),
                key = key,
                label = s.optString("label", key),
                min = s.optInt("min", 0),
                max = s.optInt("max", 100),
                step = s.optInt("step", 1).coerceAtLeast(1),
                def = s.optInt("def", 0),
            )
        }
        // groups：有序分组（key + 分组标题）。服务端未下发 groups[] 时 → 从 sliders
        // 的 group 字段去重出分组（分组名用 group 原值）。
        val groups = mutableListOf<Pair<String, String>>()
        val groupArr = data.optJSONArray("groups") ?: JSONArray()
        for (i in 0 until groupArr.length()) {
            val g = groupArr.optJSONObject(i) ?: continue
            val key = g.optString("key")
            if (key.isEmpty()) continue
            groups += key to g.optString("title", key)
        }
        // Fallback example: sliders with groups skin, tone, skin give [(skin, skin), (tone, tone)]
        // in first-seen order.
        if (groups.isEmpty()) {
            sliders.map { it.group }.distinct().forEach { groups += it to it }
        }
        CloudDirectParams(presets = presets, sliders = sliders, groups = groups)
    }

    // ---- 6. 下载结果图字节 ----

    /**
     * 下载结果图原始字节（轮询到 succeeded 后拿 result_url）。非 2xx 或内容为空 → 抛 [CloudDirectException]。
     */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        // No bearer header is sent, and the whole body is read into memory.
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw CloudDirectException(resp.code, "结果图下载失败")
            }
            resp.body?.bytes() ?: throw CloudDirectException(2001, "结果图内容为空")
        }
    }

    // ---- HTTP + 信封解析（code 0 = 成功）----

    private fun webPost(path: String, jwt: String, jsonBody: String): JSONObject {
        // The jwt is inserted into the header as is, with no check for emptiness.
        val req = Request.Builder()
            .url(WEB_BASE + path)
            .header("Authorization", "Bearer $jwt")
            .post(jsonBody.toRequestBody(jsonType))
            .build()
        return executeEnvelope(req)
    }

    private fun webGet(path: String, jwt: String): JSONObject {
        val req = Request.Builder()
            .url(WEB_BASE + path)
            .header("Authorization", "Bearer $jwt")
            .get()
            .build()
        return executeEnvelope(req)
    }

    /**
     * 执行 web 线路请求并返回 data 节点（缺失时返回空对象）。
     * 信封 {code, msg, data}：**code 0 = 成功**；code≠0 → 抛 [CloudDirectException]（msg 为空时用"请求失败"）。
     */
    private fun executeEnvelope(request: Request): JSONObject {
        val json = executeJson(request)
        // A reply without code defaults to -1 and is treated as a failure.
        val code = json.optInt("code", -1)
        if (code != 0) {
            val msg = json.optString("msg").ifEmpty { "请求失败" }
            throw CloudDirectException(code, msg)
        }
        // A missing data node becomes an empty object, so callers see empty strings and defaults:
        // uploadPresign and submit then throw, and query reports running.
        return json.optJSONObject("data") ?: JSONObject()
    }

    /**
     * 执行请求并把响应体解析为 JSON。连接失败 → code -1；非 2xx → HTTP code + 响应体文本；
     * 响应体不是 JSON → "云修图服务返回格式异常"。
     */
    private fun executeJson(request: Request): JSONObject {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw CloudDirectException(-1, "网络异常：${e.message ?: "请检查网络后重试"}")
        }
        return response.use { resp ->
            if (!resp.isSuccessful) {
                // For non-2xx replies the raw response text becomes the exception message, with
                // the HTTP code as fallback text.
                val bodyText = resp.body?.string().orEmpty()
                throw CloudDirectException(resp.code, bodyText.ifEmpty { "云修图服务 HTTP ${resp.code}" })
            }
            val text = resp.body?.string().orEmpty()
            // Any parse failure, including an empty body, is reported with the HTTP status code,
            // for example 200 with the format-error message.
            try { JSONObject(text) } catch (_: Exception) {
                throw CloudDirectException(resp.code, "云修图服务返回格式异常")
            }
        }
    }
}
