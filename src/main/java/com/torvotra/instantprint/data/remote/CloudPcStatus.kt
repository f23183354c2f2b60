/*
 * Gson binds this snapshot from the annotated JSON fields: whether jobs auto-accept, the bound
 * album's id and name, busy state and stage, queued count, readiness and ts.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class CloudPcStatus(
    @SerializedName("autoAccept") val autoAccept: Boolean = false,
    @SerializedName("boundAlbumId") val boundAlbumId: Int = 0,
    @SerializedName("boundAlbumName") val boundAlbumName: String = "",
    @SerializedName("busy") val busy: Boolean = false,
    @SerializedName("stage") val stage: String = "idle",
    @SerializedName("queued") val queued: Int = 0,
    @SerializedName("ready") val ready: Boolean = false,
    @SerializedName("ts") val ts: Long = 0L
)
