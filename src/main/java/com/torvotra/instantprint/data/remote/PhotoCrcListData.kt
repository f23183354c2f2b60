/*
 * Gson-parsed list of checksum items plus a count; absent fields become empty or zero.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PhotoCrcListData(
    @SerializedName("items")
    val items: List<PhotoCrcItem> = emptyList(),

    @SerializedName("count")
    val count: Int = 0
)
