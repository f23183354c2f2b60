/*
 * Defines photo lifecycle states, each with a Chinese display label and a sort position; Gson maps
 * them to lowercase names.
 */
package com.torvotra.instantprint.data.model

import com.google.gson.annotations.SerializedName

enum class PhotoLifecycleStatus(val displayName: String, val sortOrder: Int) {
    @SerializedName("uploaded") UPLOADED("已上传", 0),
    @SerializedName("composing") COMPOSING("合成中", 1),
    @SerializedName("composed") COMPOSED("已合成", 2),
    @SerializedName("printing") PRINTING("打印中", 3),
    @SerializedName("printed") PRINTED("已打印", 4),
    @SerializedName("failed") FAILED("失败", 5),
    @SerializedName("skipped") SKIPPED("已跳过", 6);

    companion object {
        /**
         * Matches the enum name ignoring case, so "printed" gives PRINTED; null or unknown text
         * falls back to UPLOADED.
         */
        fun fromString(s: String?): PhotoLifecycleStatus {
            return entries.find { it.name.equals(s, ignoreCase = true) } ?: UPLOADED
        }
    }
}
