package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

// ──── 打印缓冲池 ────

data class PrintPoolProject(
    @SerializedName("project_id") val projectId: String = "",
    @SerializedName("project_name") val projectName: String = "",
    @SerializedName("count") val count: Int = 0,
    @SerializedName("version") val version: String = "",
    @SerializedName("synced_at") val syncedAt: String = "",
)
