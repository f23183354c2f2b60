package com.torvotra.instantprint.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.ShareAssets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    // Error message state for one-time toast display
    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * Must be assigned before ensurePosterUrl runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var albumPrefs: SharedPreferences

    fun clearToastMessage() {
        _toastMessage.value = null
    }

    suspend fun loadShareAssets(albumId: Int): ShareAssets? {
        val token = getAuthToken() ?: return null
        return try {
            val response = PhotoLiveApi.api.shareAssets("Bearer $token", albumId)
            // Only HTTP success with body code 0 counts; any other case, a missing token or an
            // exception all yield null.
            if (response.isSuccessful && response.body()?.code == 0) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    suspend fun generatePoster(albumId: Int): ShareAssets? {
        val token = getAuthToken() ?: return null
        return try {
            val response = PhotoLiveApi.api.generatePoster("Bearer $token", albumId)
            if (response.isSuccessful && response.body()?.code == 0) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Order is cached URL, then shareAssets, then generatePoster. A blank cached value counts as a
     * miss. Only a URL actually obtained is cached, under a key per album.
     */
    suspend fun ensurePosterUrl(albumId: Int): String? {
        // 优先使用本地缓存
        albumPrefs.getString(posterUrlCacheKey(albumId), null)?.let { cached ->
            if (cached.isNotBlank()) return cached
        }
        // 优先通过 shareAssets 获取（含 posterUrl）
        loadShareAssets(albumId)?.posterUrl?.let { url ->
            albumPrefs.edit().putString(posterUrlCacheKey(albumId), url).apply()
            return url
        }
        // 回退：调用 generatePoster 接口
        generatePoster(albumId)?.posterUrl?.let { url ->
            albumPrefs.edit().putString(posterUrlCacheKey(albumId), url).apply()
            return url
        }
        return null
    }

    fun sharePoster(albumId: Int, context: android.content.Context) {
        // Network and file work run on IO. Every UI callback below switches to Main.
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) {
                    preparePosterShare()
                }
                val posterUrl = ensurePosterUrl(albumId) ?: run {
                    withContext(Dispatchers.Main) {
                        onPosterUrlMissing()
                    }
                    // Ends the coroutine with no download once the missing-URL callback has run.
                    return@launch
                }
                // One file per album in the cache dir, overwritten on each share.
                val file = java.io.File(context.cacheDir, "poster_${albumId}.jpg")
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
                val request = okhttp3.Request.Builder().url(posterUrl).build()
                // This is a blocking call, which is acceptable here only because the coroutine
                // runs on IO.
                val response = client.newCall(request).execute()
                if (response.isSuccessful && response.body != null) {
                    response.body!!.byteStream().use { input ->
                        java.io.FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        sharePosterFile(context, file)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onPosterResponseFailed()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onPosterError(e)
                }
            }
        }
    }

}
