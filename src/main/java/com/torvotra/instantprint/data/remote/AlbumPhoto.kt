package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 작품집 내 사진 한 장 (Web photos) */
data class AlbumPhoto(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("filename") val filename: String = "",
    @SerializedName("original_name") val originalName: String = "",
    @SerializedName("taken_at") val takenAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("url") val url: String = "",
    @SerializedName("thumb_url") val thumbUrl: String = "",
    @SerializedName("size") val size: Long = 0L,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("is_cover") val isCover: Int = 0,
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("status") val status: String = "active",
    @SerializedName("retouch_status") val retouchStatus: String = "none",
    /** 원본 사진 id */
    @SerializedName("original_photo_id") val originalPhotoId: Long = 0L,
    /** AI 가 불량으로 판정했는지 여부 */
    @SerializedName("ai_bad") val aiBad: Boolean = false
)
