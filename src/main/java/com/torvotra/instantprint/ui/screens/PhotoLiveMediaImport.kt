package com.torvotra.instantprint.ui.screens

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.torvotra.instantprint.ui.PhotoLiveViewModel

/** 读取相册图片所需的权限（Android 13 起为 READ_MEDIA_IMAGES）。 */
internal fun mediaReadPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE

internal fun hasMediaReadPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, mediaReadPermission()) == PackageManager.PERMISSION_GRANTED

/** 把媒体库里最近 [lookbackMs] 内新增的图片加入当前相册（没有读取权限时不做）。 */
internal fun queryAndAddNewPhotos(context: Context, viewModel: PhotoLiveViewModel, lookbackMs: Long) {
    if (!hasMediaReadPermission(context)) return
    val since = (System.currentTimeMillis() - lookbackMs) / 1000L
    val uris = ArrayList<Uri>()
    runCatching {
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DATE_ADDED} >= ?",
            arrayOf(since.toString()),
            "${MediaStore.Images.Media.DATE_ADDED} ASC",
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (c.moveToNext()) {
                uris += ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(idCol))
            }
        }
    }
    viewModel.addPhotos(uris)
}
