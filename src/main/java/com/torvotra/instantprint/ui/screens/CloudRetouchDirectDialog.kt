/*
 * Shows a modal dialog that fetches cloud retouch parameters for one photo, lets the user pick a
 * preset and fine-tune grouped sliders, then starts runCloudRetouch with the photo, the parameters
 * and the dialog's own state holders. When the dialog opens, and on retry, it refreshes the
 * remaining-count flow from the view model and fetches the parameters with the auth token.
 * seedSliderValues fills one shared slider map from the first preset, and preset clicks and the
 * reset button fill it again. Slider edits pass through RetouchSliderRow and snapValue into that
 * same map. A submitting flag, set before launch, blocks dismissal, preset changes and slider
 * edits while it is true.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.torvotra.instantprint.data.remote.CloudDirectException
import com.torvotra.instantprint.data.remote.CloudDirectParams
import com.torvotra.instantprint.data.remote.CloudDirectPreset
import com.torvotra.instantprint.data.remote.CloudDirectSlider
import com.torvotra.instantprint.data.remote.CloudRetouchDirectApi
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.loadCloudRetouchCounts
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.io.File
import java.util.HashMap

import kotlin.math.roundToInt

/**
 * lightItem is passed unchanged to runCloudRetouch, and onResult receives the String that the run
 * reports; onDismiss fires only while no submission is in flight.
 */
@Composable
fun CloudRetouchDirectDialog(
    lightItem: PhotoLiveItem,
    viewModel: PhotoLiveViewModel,
    onDismiss: () -> Unit,
    onResult: (String) -> Unit
) {
    // This scope is tied to the dialog's composition, so the retry and submit coroutines are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val token = viewModel.authToken
    // counts stays null until the view model's flow emits, and the subtitle then shows 0.
    val counts by viewModel.cloudRetouchCounts.collectAsState()
    // Null means no parameters are loaded yet; together with errorText this picks the
    // error-with-retry branch rather than the editor.
    val currentParams = remember { mutableStateOf<CloudDirectParams?>(null) }
    val selectedPresetKey = remember { mutableStateOf("") }
    // The map holds the edited values keyed by slider key; each edit replaces it with a new map
    // instance so the state change is seen.
    val sliderValues = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // This starts true so the spinner shows during the first frame, before the effect has run.
    val loadingParams = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf("") }
    // An empty value, or a key that no group with sliders has, falls back to the first such group
    // at render time, and the fallback is never written back here.
    var selectedGroup = remember { mutableStateOf("") }

    // The effect is keyed on the token, so it runs once per token value and restarts if the token
    // changes while the dialog is open.
    LaunchedEffect(token) {
        // A null or empty token ends loading right away with a login message, and no network call
        // is made.
        if (token.isNullOrEmpty()) {
            loadingParams.value = false
            errorText.value = "请先登录后再使用青桉云修"
            return@LaunchedEffect
        }
        // 剩余张数与预设一同拉取（抽屉之外打开时也要显示）
        viewModel.loadCloudRetouchCounts()
        loadingParams.value = true
        errorText.value = ""
        // runCatching turns any fetch failure into errorText with a fallback message;
        // currentParams stays null, which shows the retry branch.
        runCatching { CloudRetouchDirectApi.fetchParams(token) }
            .onSuccess { params ->
                currentParams.value = params
                val firstPreset = params.presets.firstOrNull()
                // If the server returns no presets, the key falls back to a fixed string, so the
                // submit button is still enabled.
                selectedPresetKey.value = firstPreset?.key ?: "natural"
                sliderValues.value = seedSliderValues(params, firstPreset)
            }
            .onFailure { error ->
                errorText.value = error.message ?: "参数加载失败"
            }
        // This is reached after success and after failure, so the spinner always clears.
        loadingParams.value = false
    }

    // usePlatformDefaultWidth is off so the 0.88 width fraction below applies to the whole window
    // rather than the platform's default dialog width.
    Dialog(
        onDismissRequest = {
            if (!submitting.value) onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(vertical = 24.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = "青桉云修",
                    fontSize = 18.sp,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "单张云端精修 · 剩余 ${counts?.premium ?: 0} 张",
                    fontSize = 12.sp,
                    color = textSecondary
                )
                Spacer(Modifier.height(16.dp))

                // The branches are checked in order: loading, then a load error with no
                // parameters, then the editor. A later error, such as a failed submit, therefore
                // shows inside the editor instead of replacing it.
                when {
                    loadingParams.value -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = primary)
                            Spacer(Modifier.width(8.dp))
                            Text("正在加载修图预设…", fontSize = 13.sp, color = textSecondary)
                        }
                    }

                    errorText.value.isNotEmpty() && currentParams.value == null -> {
                        Text(errorText.value, fontSize = 13.sp, color = Color(0xFFDC2626))
                        Spacer(Modifier.height(8.dp))
                        // The retry repeats the effect's steps in the same order: it checks the
                        // token, refreshes counts, sets loading, clears the error, fetches, seeds
                        // the first preset and clears loading.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    if (token.isNullOrEmpty()) {
                                        loadingParams.value = false
                                        errorText.value = "请先登录后再使用青桉云修"
                                        return@launch
                                    }
                                    viewModel.loadCloudRetouchCounts()
                                    loadingParams.value = true
                                    errorText.value = ""
                                    runCatching { CloudRetouchDirectApi.fetchParams(token) }
                                        .onSuccess { params ->
                                            currentParams.value = params
                                            val firstPreset = params.presets.firstOrNull()
                                            selectedPresetKey.value = firstPreset?.key ?: "natural"
                                            sliderValues.value = seedSliderValues(params, firstPreset)
                                        }
                                        .onFailure { error ->
                                            errorText.value = error.message ?: "参数加载失败"
                                        }
                                    loadingParams.value = false
                                }
                            }
                        ) {
                            Text("重新加载", color = textSecondary)
                        }
                    }

                    else -> {
                        Text("修图档位", fontSize = 13.sp, color = textPrimary, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // params can be null here only when loading has ended without parameters
                        // and without an error; the presets row is then empty.
                        val params = currentParams.value
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Clicking a preset re-seeds every slider from that preset, so manual
                            // tweaks are discarded. Clicks are ignored while a submission runs.
                            params?.presets.orEmpty().forEach { preset ->
                                RetouchOptionChip(
                                    label = preset.name,
                                    selected = selectedPresetKey.value == preset.key,
                                    onClick = {
                                        if (!submitting.value) {
                                            selectedPresetKey.value = preset.key
                                            if (params != null) {
                                                sliderValues.value = seedSliderValues(params, preset)
                                            }
                                        }
                                    }
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))
                        // The tuning section, including the reset button, is left out entirely
                        // when the parameters have no sliders.
                        if (params != null && params.sliders.isNotEmpty()) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("参数微调", fontSize = 13.sp, color = textPrimary, fontWeight = FontWeight.Medium)
                                Spacer(Modifier.weight(1f))
                                // Reset reapplies the currently selected preset. If that key
                                // matches no preset, for example the fallback key,
                                // seedSliderValues gets null and only the slider defaults remain.
                                TextButton(
                                    onClick = {
                                        sliderValues.value = seedSliderValues(
                                            params,
                                            params.presets.firstOrNull { it.key == selectedPresetKey.value }
                                        )
                                    },
                                    enabled = !submitting.value
                                ) {
                                    Text("重置", color = textSecondary, fontSize = 12.sp)
                                }
                            }
                            // groups are key-label pairs; only groups that at least one slider
                            // references get a chip.
                            val groups = params.groups
                            val sliders = params.sliders
                            // Example: groups light, color and detail, with sliders only in light
                            // and color, give two chips; an empty selection then resolves to
                            // light.
                            val groupsWithSliders = groups.filter { (groupKey, _) ->
                                sliders.any { it.group == groupKey }
                            }
                            // Fall back to the first group that has sliders when the selection is unknown
                            val currentGroup = if (groupsWithSliders.any { it.first == selectedGroup.value }) {
                                selectedGroup.value.toString()
                            } else {
                                groupsWithSliders.firstOrNull()?.first ?: ""
                            }
                            // Chips are keyed by group key; LazyRow needs these keys to be unique,
                            // so duplicate group keys would throw.
                            LazyRow(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                items(
                                    count = groupsWithSliders.size,
                                    key = { index -> groupsWithSliders[index].first }
                                ) { groupIndex ->
                                    val group = groupsWithSliders[groupIndex]
                                    FilterChip(
                                        selected = currentGroup == group.first,
                                        onClick = {
                                            selectedGroup.value = group.first
                                        },
                                        enabled = !submitting.value,
                                        label = {
                                            Text(group.second, fontSize = 11.sp)
                                        }
                                    )
                                }
                            }

                            // Only the sliders of the resolved group are shown, but the map keeps
                            // the values of every group, so switching groups loses no edits.
                            val groupSliders = sliders.filter { it.group == currentGroup.toString() }
                            // The height cap keeps a long group scrolling inside the list instead
                            // of stretching the dialog.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 240.dp)
                            ) {
                                items(
                                    count = groupSliders.size,
                                    key = { index -> groupSliders[index].key }
                                ) { idx ->
                                    val slider = groupSliders[idx]
                                    // A slider missing from the map shows its default. The
                                    // onChange copy-then-assign keeps state immutable, since
                                    // editing the same map in place would not trigger
                                    // recomposition.
                                    RetouchSliderRow(
                                        slider = slider,
                                        value = sliderValues.value[slider.key] ?: slider.def,
                                        enabled = !submitting.value,
                                        onChange = { next ->
                                            val map = sliderValues.value.toMutableMap()
                                            map[slider.key] = next
                                            sliderValues.value = map
                                        }
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }

                        // statusText is shown only while submitting; runCloudRetouch receives the
                        // holder and can update it.
                        if (submitting.value) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = primary)
                                Spacer(Modifier.width(8.dp))
                                Text(statusText.value, fontSize = 13.sp, color = primary)
                            }
                            Spacer(Modifier.height(12.dp))
                        }

                        // Submit errors appear here and are cleared when the next submission
                        // starts.
                        if (errorText.value.isNotEmpty()) {
                            Text(errorText.value, fontSize = 13.sp, color = Color(0xFFDC2626))
                            Spacer(Modifier.height(12.dp))
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // Cancel stays clickable but does nothing while a submission runs,
                            // matching the back/outside dismissal rule.
                            TextButton(
                                onClick = { if (!submitting.value) onDismiss() },
                                enabled = true
                            ) { Text("取消", color = textSecondary) }

                            Spacer(Modifier.width(4.dp))
                            // Submit returns silently when there is no token or no parameters.
                            // Otherwise it sets submitting before launching, so both the buttons
                            // and the sliders disable on the same frame.
                            TextButton(
                                onClick = {
                                    val submitToken = token ?: return@TextButton
                                    val params = currentParams.value ?: return@TextButton
                                    submitting.value = true
                                    errorText.value = ""

                                    // The runner uploads, submits, polls and downloads; its stages show in statusText.
                                    scope.launch {
                                        // The slider, status, submitting and error holders are
                                        // passed as MutableState objects rather than values, so
                                        // the coroutine reads the latest sliders and can write its
                                        // progress back into this dialog.
                                        runCloudRetouch(viewModel, submitToken, lightItem, params, sliderValues, statusText, submitting, onResult, errorText)
                                    }
                                },
                                enabled = !submitting.value && selectedPresetKey.value.isNotEmpty()
                            ) {
                                Text(
                                    if (submitting.value) "处理中…" else "开始云修",
                                    color = if (submitting.value) textSecondary else primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a failure into display text: any other Throwable gives its own message, or a generic
 * fallback when that is null.
 */
internal fun friendlyMessage(error: Throwable): String {
    val retouchError = error as? CloudDirectException ?: return error.message ?: "云修图失败"
    // Codes 2002 and 1429 get fixed localized texts, and any other CloudDirectException code shows
    // the exception's own message.
    return when (retouchError.code) {
        2002 -> "云修图剩余张数不足，请先购买修图包"
        1429 -> "操作过于频繁，请稍后再试"
        else -> retouchError.message
    }
}

// Slider defaults, overridden by any values the preset defines
internal fun seedSliderValues(
    params: CloudDirectParams,
    preset: CloudDirectPreset?
): Map<String, Int> {
    // The map is sized to the slider count, which is the expected number of entries before any
    // extra preset keys.
    val values = HashMap<String, Int>(params.sliders.size)
    params.sliders.forEach { slider ->
        values[slider.key] = slider.def
    }
    // preset.values is a JSONObject. Example: sliders exposure (default 0) and contrast (default
    // 10) with a preset of exposure 15 and grain 5 give exposure 15, contrast 10, grain 5, so
    // preset keys without a slider are kept too. A value that optInt cannot read as a number keeps
    // the slider default, or 0 for a key that has no slider.
    preset?.values?.keys()?.forEach { key ->
        values[key] = preset.values.optInt(key, values[key] ?: 0)
    }
    return values
}

/**
 * Builds a JSONObject with exactly one entry per slider, in slider order, using the map value or
 * the slider default. Map keys that have no slider are left out.
 */
internal fun buildEngineParams(
    params: CloudDirectParams,
    values: Map<String, Int>
): JSONObject {
    val engine = JSONObject()
    params.sliders.forEach { slider ->
        engine.put(slider.key, values[slider.key] ?: slider.def)
    }
    return engine
}

/**
 * Lays out one slider as a fixed-width label, a Slider that takes the remaining width, and a
 * fixed-width readout of the current Int value.
 */
@Composable
internal fun RetouchSliderRow(
    slider: CloudDirectSlider,
    value: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = slider.label,
            modifier = Modifier.width(86.dp),
            color = textPrimary,
            fontSize = 12.sp
        )
        // The Slider itself is continuous; stepping comes only from snapValue in onValueChange,
        // and the snapped Int comes back through value, so the thumb jumps between steps.
        Slider(
            value = value.toFloat(),
            onValueChange = { raw ->
                onChange(snapValue(raw, slider))
            },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            valueRange = slider.min.toFloat()..slider.max.toFloat()
        )
        Text(
            text = value.toString(),
            modifier = Modifier.width(34.dp),
            color = textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.End
        )
    }
}

// Rounds to the slider's step and clamps to its range
private fun snapValue(raw: Float, slider: CloudDirectSlider): Int {
    // A step of zero or below is treated as 1, which avoids dividing by zero.
    val step = slider.step.coerceAtLeast(1)
    // Steps are counted from min rather than from zero. Example: min -100, max 100, step 5 and raw
    // 12.4 give (112.4 / 5) = 22.48, which rounds to 22, so the result is -100 + 110 = 10.
    val quantized = ((raw - slider.min) / step).roundToInt()
    // The clamp matters when the range is not a whole number of steps, for example min 0, max 7,
    // step 5 and raw 6.5, which would round to 10 and is pulled back to 7.
    return (slider.min + quantized * step).coerceIn(slider.min, slider.max)
}
