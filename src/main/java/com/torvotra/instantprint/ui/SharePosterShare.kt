/*
 * Shares a cached poster JPEG through the system chooser by exposing the file as a FileProvider
 * content URI. Any exception is reported as a toast.
 */
package com.torvotra.instantprint.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

internal class SharePosterShare(
    private val context: Context,
    private val cacheFile: File,
    private val model: PhotoLiveViewModel,
) {
    fun share() {
        try {
            // Throws if the file is outside the provider's configured paths, and that error ends
            // in the failure toast.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                cacheFile,
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "分享相册海报"))
        } catch (e: Exception) {
            model._toastMessage.value = "分享失败：${friendlyNetworkError(e)}"
        }
    }
}
