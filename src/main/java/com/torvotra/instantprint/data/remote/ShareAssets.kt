/*
 * Holds QR code, poster and share URLs, each nullable and null by default.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class ShareAssets(
    @SerializedName("qrcode_url") val qrcodeUrl: String? = null,
    @SerializedName("poster_url") val posterUrl: String? = null,
    @SerializedName("share_url") val shareUrl: String? = null
)
