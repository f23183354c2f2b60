package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

// ── Print Task Reprint ──

data class ReprintPrintTaskRequest(
    @SerializedName("count") val count: Int? = null
)
