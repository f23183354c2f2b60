/*
 * Photo tallies by status, Gson-mapped with zero defaults; the shown and not-shown tallies are
 * optional and fall back to the active and hidden ones.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PhotoCounts(
    @SerializedName("active") val active: Int = 0,
    @SerializedName("hidden") val hidden: Int = 0,
    @SerializedName("deleted") val deleted: Int = 0,
    @SerializedName("shown") val shown: Int? = null,
    @SerializedName("not_shown") val notShown: Int? = null
) {
    /**
     * With shown null and active 5, shownCount is 5.
     */
    val shownCount: Int get() = shown ?: active
    val notShownCount: Int get() = notShown ?: hidden
}
