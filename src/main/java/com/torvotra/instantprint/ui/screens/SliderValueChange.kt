/*
 * Slider callback storing each new value under the slider's key.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.CloudDirectSlider

private class SliderValueChange(
    private val item: CloudDirectSlider,
    private val values: MutableState<Map<String, Int>>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // A fresh map replaces the old one, overwriting this key's earlier value.
        values.value = values.value + (item.key to it)
    }
}
