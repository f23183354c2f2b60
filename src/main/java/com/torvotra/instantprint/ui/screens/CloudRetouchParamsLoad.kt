/*
 * Fetches retouch parameters with a token and publishes them, the first preset and its seeded
 * slider values into Compose state.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.CloudDirectParams
import com.torvotra.instantprint.data.remote.CloudRetouchDirectApi

internal suspend fun loadCloudRetouchParams(
    token: String?,
    loadingParams: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    params: MutableState<CloudDirectParams?>,
    selectedPreset: MutableState<String>,
    values: MutableState<Map<String, Int>>
) {
    // Without a token nothing runs and the loading flag stays unchanged.
    val t = token ?: return
    loadingParams.value = true
    errorMsg.value = ""
    runCatching { CloudRetouchDirectApi.fetchParams(t) }
        .onSuccess { cp ->
            params.value = cp
            // An empty preset list selects "natural", and the sliders are seeded with a null
            // preset.
            selectedPreset.value = cp.presets.firstOrNull()?.key ?: "natural"
            values.value = seedSliderValues(cp, cp.presets.firstOrNull())
        }
        .onFailure { errorMsg.value = it.message ?: "参数加载失败" }
    loadingParams.value = false
}
