/*
 * Applies a loaded per-album upload config to the view model. It syncs the compress level and
 * rewrites a stored "original" level as "super_hd" in storage on the IO dispatcher. It switches to
 * automatic upload only when no mode was saved for the album.
 */
package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AlbumConfigApplier(
    private val model: PhotoLiveViewModel,
    private val aid: Int,
    private val cfg: PhotoLiveDurableStore.AlbumUploadConfig,
) {
    fun applyConfig() {
        // Drops the config if a different album is selected now, so it never touches another
        // album's state.
        if (model._selectedAlbumId.value != aid) return
        val storedLevel = cfg.compressLevel
        // A stored "original" level is shown as "super_hd" and written back below.
        val level = if (storedLevel == "original") {
            "super_hd"
        } else {
            storedLevel
        }
        if (level != model._compressLevel.value) {
            model._compressLevel.value = level
        }
        // Writes only when the level was rewritten, for example "original" to "super_hd".
        if (level != storedLevel) {
            model.viewModelScope.launch(Dispatchers.IO) {
                saveUploadConfig(
                    model = model,
                    aid = aid,
                    cfgLevel = level,
                    cfg = cfg,
                )
            }
        }
        if (model.savedUploadMode(aid) == null && cfg.autoUpload == true) {
            model._uploadMode.value = PhotoLiveUploadMode.AUTOMATIC
        }
    }
}
