/*
 * Adapts the view model into a (String) -> Unit callback. Each call forwards the level string
 * unchanged to setCompressLevel.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveViewModel

//自定义函数，对应设置压缩等级 setCompressLevel(it)
private class CompressLevelSetter(
    private val viewModel: PhotoLiveViewModel
) : (String) -> Unit {
    override fun invoke(level: String) {
        viewModel.setCompressLevel(level)
    }
}
