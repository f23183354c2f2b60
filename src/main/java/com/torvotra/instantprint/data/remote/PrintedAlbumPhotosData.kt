package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

// ──── 相册打印标记 ────

data class PrintedAlbumPhotosData(
    @SerializedName("printed") val printed: Map<String, AlbumPrintMarkData> = emptyMap(),
)
