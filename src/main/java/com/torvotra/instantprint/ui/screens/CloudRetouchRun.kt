/*
 * Runs one cloud retouch on a photo item with the current slider values, streaming stage text into
 * state and reporting either the result string or a readable error.
 */
package com.torvotra.instantprint.ui.screens

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.CloudDirectParams
import com.torvotra.instantprint.ui.CloudRetouchDirectRunner
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import org.json.JSONObject

internal suspend fun runCloudRetouch(
    viewModel: PhotoLiveViewModel,
    t: String,
    lightItem: PhotoLiveItem,
    cp: CloudDirectParams,
    values: MutableState<Map<String, Int>>,
    stage: MutableState<String>,
    running: MutableState<Boolean>,
    onResult: (String) -> Unit,
    errorMsg: MutableState<String>
) {
    // The item id is preferred as the source; an empty id falls back to the item's uri.
    val uri = Uri.parse(lightItem.id.ifEmpty { lightItem.uri })
    val engineParams: JSONObject = buildEngineParams(cp, values.value)
    // Each progress callback overwrites the stage text.
    CloudRetouchDirectRunner.retouch(viewModel.getApplication<Application>(), t, uri, engineParams) { stage.value = it }
        .onSuccess {
            // This function only clears the running flag, on either outcome, before reporting.
            running.value = false
            onResult(it)
        }
        .onFailure {
            running.value = false
            errorMsg.value = friendlyMessage(it)
        }
}
