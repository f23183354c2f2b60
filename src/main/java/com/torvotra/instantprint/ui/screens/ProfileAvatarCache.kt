package com.torvotra.instantprint.ui.screens

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 个人中心头像的本地缓存：WebView 优先加载本地文件，避免每次打开抽屉都重新下载。 */
object ProfileAvatarCache {
    private val client by lazy { OkHttpClient() }

    private fun fileFor(context: Context, url: String): File {
        // The file name is the 32-digit hex MD5 of the URL, so the same URL always maps to the
        // same file.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "profile_avatar"), "$name.img")
    }

    /** 已缓存时返回 file:// 地址，否则 null。 */
    fun cachedUri(context: Context, url: String): String? {
        if (url.isBlank()) return null
        val f = fileFor(context, url)
        // A zero-length file counts as not cached.
        return if (f.isFile && f.length() > 0) "file://${f.absolutePath}" else null
    }

    /** 未缓存时下载一次；失败静默，下次打开再试。 */
    suspend fun ensureCached(context: Context, url: String) {
        if (url.isBlank() || cachedUri(context, url) != null) return
        withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body ?: return@use
                    if (!resp.isSuccessful) return@use
                    val f = fileFor(context, url)
                    f.parentFile?.mkdirs()
                    // The copy goes to a .tmp file first, so the final path only appears once the
                    // copy has finished and the rename has run.
                    val tmp = File(f.path + ".tmp")
                    tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
                    tmp.renameTo(f)
                }
            }
        }
    }
}
