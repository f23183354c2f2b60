package com.torvotra.instantprint.ui

import kotlinx.coroutines.CoroutineScope

/**
 * 上传引擎需要的宿主回调：协程作用域、告警提示，以及相册当前照片数（用于 10 万张上限预检）。
 */
internal class PhotoLiveUploadEngineHost(
    val scope: CoroutineScope,
    val showToast: (String) -> Unit,
    val albumPhotoCount: (albumId: Int) -> Int,
)
