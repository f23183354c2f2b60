package com.torvotra.instantprint.data.remote

/**
 * 直连云修图的参数表：预设档位、滑杆，以及有序分组（key 与分组标题）。
 */
data class CloudDirectParams(
    val presets: List<CloudDirectPreset> = emptyList(),
    val sliders: List<CloudDirectSlider> = emptyList(),
    val groups: List<Pair<String, String>> = emptyList()
)
