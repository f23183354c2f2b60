package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri

/**
 * 更换头像：把所选图片压缩为头像字节。
 */
internal suspend fun changeAvatarBytes(
    context: Application,
    uri: Uri
) = compressAvatarImage(context, uri)
