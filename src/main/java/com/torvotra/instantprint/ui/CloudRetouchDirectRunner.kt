package com.torvotra.instantprint.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.graphics.scale
import com.torvotra.instantprint.data.remote.CloudDirectException
import com.torvotra.instantprint.data.remote.CloudDirectQuery
import com.torvotra.instantprint.data.remote.CloudRetouchDirectApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the direct-user cloud retouch flow:
 *
 *  1. read the original photo, compressing it to under ~7 MB when needed,
 *  2. request an upload ticket and PUT the original to OSS,
 *  3. submit the retouch task with the user's preset values,
 *  4. poll the task every 3 s for up to 10 min,
 *  5. download the result and persist it as a local file.
 *
 * Progress is streamed through [onStage] with Chinese status strings.
 * Errors surface as a failed [Result] carrying a [CloudDirectException].
 */
object CloudRetouchDirectRunner {

    private const val COMPRESS_THRESHOLD_BYTES = 15L * 1024 * 1024  // >15 MB → compress
    private const val COMPRESS_MAX_BYTES = 7L * 1024 * 1024         // compressed upload cap
    private const val COMPRESS_SAMPLE_EDGE = 4096                   // inSampleSize target
    private const val POLL_INTERVAL_MS = 3_000L
    private const val POLL_TIMEOUT_MS = 10 * 60 * 1_000L            // 600 s

    /**
     * @param jwt the user's session JWT.
     * @param srcUri original photo.
     * @param presetValues the user-edited preset parameter values.
     */
    suspend fun retouch(
        context: Context,
        jwt: String,
        srcUri: Uri,
        presetValues: JSONObject,
        onStage: (String) -> Unit,
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            onStage("正在读取原图…")
            val (bytes, filename, contentType) = readUploadBytes(context, srcUri)

            onStage("正在上传原图…")
            val ticket = CloudRetouchDirectApi.uploadPresign(
                jwt = jwt,
                filename = filename,
                contentType = contentType,
                size = bytes.size,
            )
            CloudRetouchDirectApi.putToOss(ticket.uploadUrl, bytes, contentType)

            onStage("正在提交修图任务…")
            val taskId = CloudRetouchDirectApi.submit(
                jwt = jwt,
                originalKey = ticket.objectKey,
                publicUrl = ticket.publicUrl,
                presetValues = presetValues.toString(),
                originalName = filename,
            )

            onStage("云端修图中…")
            val query = pollUntilDone(jwt, taskId, onStage)
            // pollUntilDone returns only succeeded or failed, so reaching past this check means
            // succeeded.
            if (query.status == "failed") {
                throw CloudDirectException(
                    1502,
                    query.message.ifEmpty { "云修图处理失败，请稍后重试" },
                )
            }
            // A succeeded task without a result URL is still treated as an error.
            if (query.resultUrl.isEmpty()) throw CloudDirectException(2001, "服务端未返回结果图")

            onStage("正在下载结果…")
            val thumbBytes = CloudRetouchDirectApi.download(query.resultUrl)
            // Persist the result locally and hand back its file Uri.
            val resultUri = saveResult(context, thumbBytes)
                ?: throw CloudDirectException(2001, "结果图保存失败")
            Result.success(resultUri)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: CloudDirectException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(CloudDirectException(-1, e.message ?: "云修图失败"))
        }
    }

    /** Poll query until status is succeeded/failed or the 10-min timeout elapses.
     *  A failed single poll is retried on the next tick; if the deadline passes,
     *  the last poll error (when it has a message) becomes the failure reason.
     */
    private suspend fun pollUntilDone(
        jwt: String,
        taskId: String,
        onStage: (String) -> Unit,
    ): CloudDirectQuery {
        val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
        var lastSoftErr: CloudDirectException? = null
        while (System.currentTimeMillis() < deadline) {
            try {
                val q = CloudRetouchDirectApi.query(jwt, taskId)
                // A successful poll clears the earlier error, so only an error from the latest
                // attempt can become the timeout reason.
                lastSoftErr = null
                if (q.status == "succeeded" || q.status == "failed") return q
                // Progress is capped at 99 so that 100% never shows before the status is actually
                // succeeded.
                onStage("云端修图中… ${q.progress.coerceIn(0, 99)}%")
            } catch (e: CloudDirectException) {
                lastSoftErr = e   // transient — keep the cadence, retry
            }
            delay(POLL_INTERVAL_MS)
        }
        // A blank message from the last error falls back to the generic timeout text.
        throw CloudDirectException(1502, lastSoftErr?.message.takeIf { !it.isNullOrBlank() } ?: "云修图处理超时，请稍后重试")
    }

    // ── Original photo read + compress ──────────────────────────────────────

    /**
     * Reads the original photo as (bytes, filename, contentType). If it exceeds
     * [COMPRESS_THRESHOLD_BYTES] (or isn't a JPEG/PNG/WebP) we decode it with a
     * sample-size downsample and re-encode as JPEG, stepping quality down until
     * it fits under [COMPRESS_MAX_BYTES].
     */
    private fun readUploadBytes(context: Context, uri: Uri): Triple<ByteArray, String, String> {
        val resolver = context.contentResolver
        val rawBytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw CloudDirectException(2001, "无法读取原图")
        // An unknown type is treated as JPEG, so a small file of unknown type uploads as-is with a
        // .jpg name.
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val acceptedMime = mime.contains("jpeg") || mime.contains("jpg") || mime.contains("png") ||
            mime.contains("webp")

        // Files up to 15 MB with an accepted type upload unchanged. Any other type is always
        // re-encoded to JPEG, whatever its size.
        val needCompress = rawBytes.size.toLong() > COMPRESS_THRESHOLD_BYTES || !acceptedMime
        if (!needCompress) {
            val ext = when {
                mime.contains("png") -> "png"
                mime.contains("webp") -> "webp"
                else -> "jpg"
            }
            return Triple(rawBytes, "original_${System.currentTimeMillis()}.$ext", mime)
        }

        // Decode bounds first, then sample-down to keep memory sane on big camera files.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, opts)
        var sample = 1
        // The sample doubles until the longest edge fits 4096. For example, a 12000 px edge gives
        // 12000, then 6000, then 3000, so the sample is 4. If the bounds decode fails, the
        // dimensions are -1, the sample stays 1, and the full decode below returns null.
        while (max(opts.outWidth, opts.outHeight) / sample > COMPRESS_SAMPLE_EDGE) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap: Bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, decodeOpts)
            ?: throw CloudDirectException(2001, "原图解码失败")

        // Step quality down until under the cap; if still too big, shrink dimensions 15% per round.
        val qualities = intArrayOf(92, 86, 80, 74, 70)
        var out = ByteArrayOutputStream()
        var qIdx = 0
        var shrinkRounds = 0
        // Worst case is 5 qualities, then 3 shrink rounds of 5 qualities each, for 20 encodings.
        // The final edges are about 0.85³ ≈ 61% of the sampled size.
        while (true) {
            // The buffer is reused, so each attempt starts empty. After the break it holds exactly
            // the encoding that fit.
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, qualities[qIdx], out)
            if (out.size().toLong() <= COMPRESS_MAX_BYTES) break
            if (qIdx < qualities.size - 1) {
                qIdx++
            } else if (shrinkRounds < 3) {
                shrinkRounds++
                val scaled = bitmap.scale(
                    (bitmap.width * 0.85).toInt().coerceAtLeast(1),
                    (bitmap.height * 0.85).toInt().coerceAtLeast(1),
                )
                // scale can hand back the same instance when the size does not change (for example
                // a 1-pixel edge, since 0.85 rounds down to 0 and is raised back to 1). Recycling
                // it then would destroy the bitmap that is still in use.
                if (scaled != bitmap) bitmap.recycle()
                bitmap = scaled
                qIdx = 0 // retry at the higher end of the ladder for the smaller image
            } else {
                bitmap.recycle()
                throw CloudDirectException(1002, "图片压缩后仍超过 7MB，请换一张")
            }
        }
        bitmap.recycle()
        return Triple(out.toByteArray(), "compressed_${System.currentTimeMillis()}.jpg", "image/jpeg")
    }

    /** Writes the downloaded result thumbnail to app-specific storage, returns a file Uri string. */
    private fun saveResult(context: Context, bytes: ByteArray): String? {
        // Any failure here yields null, which retouch turns into error 2001.
        return try {
            val dir = File(context.getExternalFilesDir(null), "cloud_retouch").apply { mkdirs() }
            val file = File(dir, "cloud_retouch_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { it.write(bytes) }
            Uri.fromFile(file).toString()
        } catch (_: Exception) {
            null
        }
    }
}
