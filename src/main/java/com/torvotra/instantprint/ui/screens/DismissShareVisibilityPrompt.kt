/*
 * Adapts the view model into a no-argument callback. Each invocation calls
 * dismissShareVisibilityPrompt, and nothing else happens.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveViewModel

//自定义函数，对应隐藏分享可见性提示 dismissShareVisibilityPrompt()
private class DismissShareVisibilityPrompt(
    private val viewModel: PhotoLiveViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissShareVisibilityPrompt()
    }
}
