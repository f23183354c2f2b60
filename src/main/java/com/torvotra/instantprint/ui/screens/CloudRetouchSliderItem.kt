package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.data.remote.CloudDirectSlider

/** Lazy list item content for one retouch slider; falls back to the slider's default when no value is set. */
class CloudRetouchSliderItem(
    private val items: List<CloudDirectSlider>,
    private val values: MutableState<Map<String, Int>>,
    private val running: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int
    ) {
        val slider = items.get(index)
        // A key with no stored value shows the slider's def; a stored value wins even when it
        // equals def.
        val value = values.value.get(slider.key) ?: slider.def

        RetouchSliderRow(
            slider = slider,
            value = value,
            enabled = !running.value,
            onChange = { newValue -> values.value = values.value + (slider.key to newValue) }
        )
    }
}
