/*
 * Adapts the view model into a callback that takes a PhotoLiveUploadMode. Each call passes the
 * mode straight to setUploadMode.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveUploadMode
import com.torvotra.instantprint.ui.PhotoLiveViewModel

//自定义函数，对应设置上传模式 setUploadMode(it)
private class UploadModeSetter(
    private val viewModel: PhotoLiveViewModel
) : (PhotoLiveUploadMode) -> Unit {
    override fun invoke(mode: PhotoLiveUploadMode) {
        viewModel.setUploadMode(mode)
    }
}
