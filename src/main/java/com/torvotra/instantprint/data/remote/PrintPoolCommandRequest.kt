/*
 * Gson model of a print-pool command body: only action is required, and filename, count and
 * projectId default to empty, 1 and null.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PrintPoolCommandRequest(
    @SerializedName("action") val action: String,
    @SerializedName("filename") val filename: String = "",
    @SerializedName("count") val count: Int = 1,
    @SerializedName("project_id") val projectId: String? = null,
)
