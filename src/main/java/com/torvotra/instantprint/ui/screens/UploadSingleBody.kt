/*
 * Streams one file as an OkHttp request body, reading the source in 64 KiB chunks and reporting
 * the running byte total after each write.
 */
package com.torvotra.instantprint.ui.screens

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

/**
 * 单文件上传的请求体：边读边写，并按已写字节上报进度。
 */
internal class UploadSingleBody(
    private val type: String,
    private val src: ShowcaseNativeBridge.Source,
    private val report: (Long) -> Unit,
) : RequestBody() {
    /**
     * An unparseable type string yields null, so the body declares no media type.
     */
    override fun contentType(): MediaType? = type.toMediaTypeOrNull()
    /**
     * The length comes from src.size, not from counting bytes, so it must match what open()
     * yields.
     */
    override fun contentLength(): Long = src.size

    /**
     * Each call opens a new stream and restarts written. For a 150 KiB file whose reads fill the
     * buffer, report receives 65536, 131072, then 153600.
     */
    override fun writeTo(sink: BufferedSink) {
        var written = 0L
        src.open().use {
            val stream: InputStream = it
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n <= 0) break
                sink.write(buf, 0, n)
                written += n
                report(written)
            }
        }
    }
}
