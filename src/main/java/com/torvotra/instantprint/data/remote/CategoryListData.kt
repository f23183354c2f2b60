package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 分类列表接口的 data：分类与未分类照片数。 */
data class CategoryListData(
    @SerializedName("categories") val categories: List<AlbumCategory> = emptyList(),
    @SerializedName("uncategorized_count") val uncategorizedCount: Int = 0
) {
    /** 与 categories 同一份列表（RetrofitClient 的调用方按 items 读取）。 */
    val items: List<AlbumCategory> get() = categories
}
