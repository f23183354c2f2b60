package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * bm이 없을 때 compositeSeedThumbs에서 name의 seed 경로를 찾아 IO에서 디코드 후 seedBm에 기록.
 */
private suspend fun loadSeedBitmap(
    bm: Bitmap?,
    name: String,
    compositeSeedThumbs: State<Map<String, String>>,
    seedBm: MutableState<Bitmap?>,
) {
    // When bm exists, or name has no seed path, seedBm is left unchanged.
    if (bm != null) return
    val seedPath = compositeSeedThumbs.value[name] ?: return
    // Decoding runs on IO, off the caller's thread.
    seedBm.value = withContext(Dispatchers.IO) { decodeImportThumb(seedPath, 1440) }
}
