/*
 * Lists member types; Gson reads and writes them as lowercase strings.
 */
package com.torvotra.instantprint.data.model

import com.google.gson.annotations.SerializedName

enum class MemberType {
    @SerializedName("regular") REGULAR,
    @SerializedName("permanent") PERMANENT,
    @SerializedName("trial") TRIAL
}
