/*
 * Fetches the reprint thumbnail for one operated file and pairs it with that file's name.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.OperatedFile

private suspend fun loadOperatedFileThumbnail(
    file: OperatedFile,
    model: MainViewModel,
): Pair<String, MainViewModel.PreviewAndBitmap?> {
    val previewAndBitmap = fetchReprintThumbnail(model, file.fileName)
    return file.fileName to previewAndBitmap
}
