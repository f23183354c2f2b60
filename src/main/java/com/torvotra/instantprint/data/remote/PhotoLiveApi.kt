package com.torvotra.instantprint.data.remote

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Helpers around [PhotoLiveService] for the actual upload mechanics:
 *  - shared OkHttp/Retrofit singleton
 *  - direct PUT to the presigned OSS URL with progress reporting
 *  - CRC64-ECMA hashing of the picked image bytes
 */
object PhotoLiveApi {

    private val BASE_URL = com.torvotra.instantprint.util.BackendHost.url("photolive", "https://photolive.example/")

    private const val CRC64_POLY = 0x42F0E1EBA9EA3693L

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Logging is off; the redactions only take effect if the level is raised.
        level = HttpLoggingInterceptor.Level.NONE
        redactHeader("Authorization")
        redactHeader("Cookie")
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: PhotoLiveService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PhotoLiveService::class.java)
    }

    /**
     * PUT [bytes] to a presigned OSS URL as a single request body.
     *
     * [onProgress] reports the upload progress in percent.
     */
    suspend fun uploadToOss(
        uploadUrl: String,
        contentType: String,
        bytes: ByteArray,
        onProgress: ((uploaded: Int) -> Unit)? = null,
        onUploaded: (() -> Unit)? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            // newBuilder keeps the shared client's interceptor and settings and raises only the
            // timeouts, to 120 s for a whole-image PUT.
            val client = okHttpClient.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
            val mediaType = contentType.toMediaType()
            val body = ProgressRequestBody(
                bytes = bytes,
                mediaType = mediaType,
                onProgress = { uploaded -> onProgress?.invoke(uploaded) },
            )
            client.newCall(Request.Builder().url(uploadUrl).put(body).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IOException("OSS upload failed: ${resp.code} ${resp.message}")
                }
            }
            // Runs only after a successful response has been closed.
            onUploaded?.invoke()
        }
    }

    /**
     * Upload one slice to a presigned OSS part URL.
     *
     * Returns the `ETag` header from OSS, passed through unchanged.
     */
    suspend fun uploadToOssPart(
        uploadUrl: String,
        contentType: String,
        bytes: ByteArray,
        onProgress: ((uploaded: Int) -> Unit)? = null,
        /** Fired with the part's ETag once its bytes are on OSS. */
        onUploaded: ((etag: String) -> Unit)? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val client = okHttpClient.newBuilder()
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .build()
            val mediaType = contentType.toMediaType()
            val body = ProgressRequestBody(
                bytes = bytes,
                mediaType = mediaType,
                onProgress = { uploaded -> onProgress?.invoke(uploaded) },
            )
            val etag = client.newCall(Request.Builder().url(uploadUrl).put(body).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IOException("OSS slice upload failed: ${resp.code} ${resp.message}")
                }
                resp.header("ETag")
                    ?: throw IOException("OSS slice response missing ETag")
            }
            onUploaded?.invoke(etag)
            etag
        }
    }

    /**
     * Multipart upload of one image to OSS.
     *
     * Parts listed in [completedParts] are treated as already uploaded and are
     * skipped. [alreadyCompleted] makes [onCompleted] fire without uploading or
     * completing again. [onProgress] reports cumulative bytes uploaded of
     * [totalSize]. [onPartUploaded] fires after each part's etag is on OSS.
     * [onCompleted] runs once after the multipart upload has been completed.
     * If a part cannot be uploaded through its part URL, the whole image is
     * uploaded with a single PUT instead.
     */
    suspend fun uploadMultipartToOss(
        token: String,
        albumId: Int,
        credential: PresignUploadItem,
        compressedBytes: ByteArray,
        totalSize: Long,
        context: Context?,
        uri: Uri?,
        completedParts: Map<Int, String?> = emptyMap(),
        alreadyCompleted: Boolean = false,
        onProgress: ((uploaded: Int) -> Unit)? = null,
        /** Per-part checkpoint: `(partNumber, etag)` right after a part's etag is on OSS. */
        onPartUploaded: ((MultipartPart) -> Unit)? = null,
        onCompleted: (suspend () -> Unit)? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            var waterMark = 0L
            // Only values above the high-water mark are forwarded, so reported progress never
            // moves backwards, even when the fallback PUT restarts from 0%.
            val report: (Long) -> Unit = { uploaded ->
                if (uploaded > waterMark) {
                    waterMark = uploaded
                    onProgress?.invoke(uploaded.coerceAtMost(totalSize).toInt())
                }
            }

            // Server merged it in an earlier session — report it as done and stop.
            if (alreadyCompleted) {
                // No progress is reported on this path, only completion.
                onCompleted?.invoke()
                return@runCatching
            }

            val parts = credential.partUrls
            val multipartId = credential.uploadId
            // A part counts as done only if its number is within 1..parts.size and its etag is
            // non-blank; anything else is uploaded again.
            val reconciledDone = completedParts.keys.filter { n ->
                val e = completedParts[n]
                n in 1..parts.size && !e.isNullOrBlank()
            }.sorted()

            // Parts still due when some are already done; null means every part uploads.
            val resumeNumbers = if (reconciledDone.isNotEmpty()) {
                (1..parts.size).filter { it !in reconciledDone }
            } else {
                null
            }
            val preDone = parts.size - (resumeNumbers?.size ?: parts.size)
            if (parts.isNotEmpty()) {
                // Seed the high-water mark with the share of bytes the finished parts stand for,
                // so resumed progress starts there instead of at zero. With totalSize 10,000,000,
                // 4 parts and 2 already done, it starts at 5,000,000.
                waterMark = (totalSize * preDone / parts.size).coerceAtMost(totalSize)
            }

            // The filter above kept only keys with a non-blank etag, so this lookup is non-null.
            // The map holds both earlier and new etags for completion.
            val completed = ConcurrentHashMap<Int, String>(reconciledDone.associateWith { n -> completedParts[n]!! })
            // The cursor hands out each index of the list once. The loop ends when the list runs
            // out or a part switches to fallback.
            val cursor = AtomicInteger(-1)
            val fallback = AtomicBoolean(false)
            fun slot(client: OkHttpClient) {
                val toUpload = resumeNumbers ?: (1..parts.size).toList()
                while (!fallback.get()) {
                    val idx = cursor.incrementAndGet()
                    if (idx >= toUpload.size) return
                    val partNumber = toUpload[idx]
                    val url = parts[partNumber - 1]
                    // A part without a URL cannot be PUT on its own, so the whole image goes
                    // through the single-PUT path instead.
                    if (url.isNullOrBlank()) {
                        fallback.set(true)
                        return
                    }
                    // Parts are 1-based. With partSize 5,242,880, part 3 covers bytes 10,485,760
                    // up to 15,728,640, clipped to totalSize for the last part.
                    val start = (partNumber - 1).toLong() * credential.partSize
                    val end = minOf(start + credential.partSize, totalSize)
                    // Slices are read from the uri first; the in-memory compressed bytes are used
                    // only when that read gives null.
                    val slice = readUriRange(context, uri, start, (end - start).toInt())
                        ?: compressedBytes.copyOfRange(start.toInt(), end.toInt())
                    val req = Request.Builder().url(url)
                        .put(
                            ProgressRequestBody(slice, credential.contentType.toMediaType()) { percent ->
                                report(start + slice.size.toLong() * percent / 100)
                            },
                        ).build()
                    client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            // Without a multipart session there is nothing to fall back from.
                            if (multipartId?.isNotBlank() != true) error("slice #$partNumber: ${resp.code}")
                            // With a multipart session, a rejected part switches to the
                            // whole-image PUT instead of failing.
                            fallback.set(true)
                            return
                        }
                        val etag = resp.header("ETag") ?: error("slice #$partNumber missing ETag")
                        completed[partNumber] = etag
                        // Reports the exact end of the slice, since the percent steps can round
                        // down.
                        report(start + slice.size)
                        onPartUploaded?.invoke(MultipartPart(partNumber, etag))
                    }
                }
            }
            slot(okHttpClient)
            // A part was rejected: upload the whole image with one PUT to the credential URL.
            if (fallback.get()) {
                // The fallback always sends compressedBytes, even if earlier slices were read from
                // the uri. Its progress goes through report, so it stays at the high-water mark
                // until it passes it.
                return@runCatching uploadToOss(
                    uploadUrl = credential.uploadUrl,
                    contentType = credential.contentType,
                    bytes = compressedBytes,
                    onProgress = { percent -> report(totalSize * percent / 100) },
                ).getOrThrow()
            }

            // Completion needs the session id; it sends every etag collected in completed.
            check(!multipartId.isNullOrBlank()) { "Multipart upload missing upload_id for completion" }
            val complete = api.multipartComplete(
                "Bearer $token", albumId,
                MultipartCompleteRequest(credential.objectKey, multipartId, completed.toSortedMap().map { (n, e) -> MultipartPart(n, e) }),
            )
            if (!complete.isSuccessful || complete.body()?.code != 0) {
                throw IOException(complete.body()?.msg ?: "Multipart complete failed: ${complete.code()}")
            }
            onCompleted?.invoke()
        }
    }

    /**
     * Read up to [length] bytes at [offset] from [uri].
     *
     * `file://` URIs are read directly with a [RandomAccessFile]; if that is
     * not possible the bytes are read through the content resolver. Returns
     * fewer bytes at end of data, and null when nothing can be read.
     */
    internal fun readUriRange(context: Context?, uri: Uri?, offset: Long, length: Int): ByteArray? {
        if (context == null || uri == null || length <= 0) return null
        if (uri.scheme == "file") {
            val path = uri.path
            if (!path.isNullOrBlank()) {
                try {
                    val f = File(path)
                    // A missing file or any error while reading falls through to the content
                    // resolver below.
                    if (f.exists()) RandomAccessFile(f, "r").use { raf ->
                        raf.seek(offset)
                        val buf = ByteArray(length)
                        var got = 0
                        while (got < length) {
                            val n = raf.read(buf, got, length - got)
                            if (n <= 0) break
                            got += n
                        }
                        // At end of file the buffer is trimmed to the bytes actually read, so a
                        // short or empty array marks the end.
                        return if (got == length) buf else buf.copyOf(got)
                    }
                } catch (_: Throwable) {
                } // not readable → fall through to the provider read
            }
        }
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                var skipped = 0L
                // skip may return 0 before end of data. A single read tells the two apart, and an
                // offset past the end gives null.
                while (skipped < offset) {
                    val s = input.skip(offset - skipped)
                    if (s <= 0L) {
                        if (input.read() < 0) return null
                        skipped += 1
                    } else {
                        skipped += s
                    }
                }
                val buf = ByteArray(length)
                var got = 0
                while (got < length) {
                    val n = input.read(buf, got, length - got)
                    if (n <= 0) break
                    got += n
                }
                return if (got == length) buf else buf.copyOf(got)
            }
        } catch (_: Exception) {
            return null
        }
        // Reached when openInputStream returns null.
        return null
    }

    /** CRC64-ECMA of [bytes] as 16 lowercase hex digits. */
    fun crc64Ecma(bytes: ByteArray): String {
        var crc = 0L
        for (b in bytes) {
            // MSB-first CRC64 with initial value 0 and no final xor. Each byte goes into the top 8
            // bits before its 8 shift steps.
            crc = crc xor ((b.toLong() and 0xFF) shl 56)
            repeat(8) {
                crc = if ((crc and Long.MIN_VALUE) != 0L) (crc shl 1) xor CRC64_POLY else crc shl 1
            }
        }
        // Unsigned hex, left-padded to 16 digits, so 0x1f becomes 000000000000001f.
        return java.lang.Long.toUnsignedString(crc, 16).padStart(16, '0')
    }

    /**
     * CRC64-ECMA of the image. Uses [compressed] when given, otherwise reads
     * [uri] in chunks (see [readUriRange]) so the whole file is never held in
     * memory just to be hashed.
     */
    suspend fun crc64Of(context: Context?, uri: Uri?, compressed: ByteArray? = null): String =
        withContext(Dispatchers.IO) {
        val algo = "CRC64-ECMA"

        var crc = 0L
        var total = 0L
        compressed?.let { c ->
            var i = 0
            while (i < c.size) {
                val b = (c[i].toInt() and 0xFF).toLong()
                crc = crc xor (b shl 56)
                // crc < 0L tests the top bit, the same as the Long.MIN_VALUE mask in crc64Ecma.
                repeat(8) { crc = if (crc < 0L) (crc shl 1) xor CRC64_POLY else crc shl 1 }
                total++
                i++
            }
            // Unlike crc64Ecma, this result carries the "CRC64-ECMA:" prefix.
            return@withContext algo + ":" + java.lang.Long.toUnsignedString(crc, 16).padStart(16, '0')
        }
        if (context == null || uri == null) error("CRC64 source unavailable")
        // Hash the whole file in 8MB chunks.
        chunkLoop@ while (true) {
            // Chunks are 8 shl 20 = 8,388,608 bytes. An unreadable uri raises an error.
            val chunk = readUriRange(context, uri, total, 8 shl 20) ?: throw IOException("CRC64 read failed at offset $total")
            if (chunk.isEmpty()) break
            var i = 0
            while (i < chunk.size) {
                val b = (chunk[i].toInt() and 0xFF).toLong()
                crc = crc xor (b shl 56)
                repeat(8) { crc = if (crc < 0L) (crc shl 1) xor CRC64_POLY else crc shl 1 }
                total++
                i++
            }
            // A chunk shorter than requested means end of data. An empty chunk already stopped the
            // loop above.
            if (chunk.size < (8 shl 20)) break@chunkLoop // EOF
        }
        algo + ":" + java.lang.Long.toUnsignedString(crc, 16).padStart(16, '0')
    }

    fun readImageSize(context: Context, uri: Uri): Pair<Int, Int>? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(stream, null, options)
                // A failed bounds decode leaves width or height at 0 or -1, and that returns null.
                if (options.outWidth > 0 && options.outHeight > 0) {
                    options.outWidth to options.outHeight
                } else null
            }
        } catch (_: Exception) {
            null
        }
    }

    fun contentTypeFor(filename: String): String {
        // With no dot the extension is empty. So "photo" and any other unlisted extension map to
        // image/jpeg, and "A.PNG" maps to image/png.
        val ext = filename.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }

    fun isAllowedImage(filename: String): Boolean {
        val ext = filename.substringAfterLast('.', "").lowercase()
        return ext in listOf("jpg", "jpeg", "png", "webp")
    }

    fun shareUrl(albumId: Int): String {
        val code = AlbumShareCodeCache.codeOf(albumId)
        return if (!code.isNullOrBlank()) com.torvotra.instantprint.util.BackendHost.url("photolive", "https://photolive.example/koalalive/$code")
        else com.torvotra.instantprint.util.BackendHost.url("photolive", "https://photolive.example/album/$albumId")
    }

    internal class ProgressRequestBody(
        private val bytes: ByteArray,
        private val mediaType: MediaType,
        private val onProgress: (Int) -> Unit,
    ) : RequestBody() {
        override fun contentType() = mediaType
        override fun contentLength() = bytes.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            // Progress is reported after each 64 KiB written.
            val chunk = 64 * 1024
            var written = 0
            while (written < bytes.size) {
                val end = minOf(written + chunk, bytes.size)
                sink.write(bytes, written, end - written)
                written = end
                try {
                    // Percent is computed in Long, because written * 100 would overflow Int for
                    // bodies over about 21 MB. An empty body never calls onProgress.
                    onProgress(((written.toLong() * 100) / bytes.size).toInt())
                } catch (_: Exception) {
                    // Progress callbacks must never abort the upload.
                }
            }
        }
    }
}
