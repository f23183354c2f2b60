/*
 * Gson-mapped state of one photo in the cloud. It derives a gone flag, an awaiting-processing flag
 * and a Chinese display label from status, visible and retouchStatus.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class CloudPhotoState(
    @SerializedName("lookup_id") val lookupId: Long,
    @SerializedName("photo_id") val photoId: Long? = null,
    @SerializedName("status") val status: String,
    @SerializedName("visible") val visible: Boolean,
    @SerializedName("retouch_status") val retouchStatus: String? = null,
    @SerializedName("category_id") val categoryId: Int? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("original_url") val originalUrl: String? = null,
    @SerializedName("edited_url") val editedUrl: String? = null,
    @SerializedName("logical_photo_id") val logicalPhotoId: Long? = null
) {
    val gone: Boolean get() = status == "deleted" || status == "missing"
    /**
     * True only when the photo is not gone and retouchStatus is one of four in-progress values. A
     * null retouchStatus yields false.
     */
    val awaitingProcessing: Boolean
        get() = !gone && retouchStatus in setOf("original", "downloading", "archived", "retouch_review")
    val label: String
        get() = when {
            gone -> "云端已删除"
            status == "hidden" -> "已隐藏"
            visible -> "已显示"
            retouchStatus == "retouch_review" -> "待审核"
            retouchStatus == "archived" -> "原图已留档"
            retouchStatus == "downloading" -> "修图中"
            retouchStatus == "original" -> "等修图"
            else -> "云端未显示"
        }
}
