/*
 * Gson-mapped cloud print settings: the chosen print method, paper size and template with their
 * option lists, plus the current project, the last update, and whether the computer and phone are
 * online. Every parameter has a default, so the class gains a no-argument constructor, and keys
 * missing from the JSON keep these values.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class CloudPrintSettingsData(
    @SerializedName("printMethod") val printMethod: String = "nativePanel",
    @SerializedName("printMethods") val printMethods: List<CloudMethodOption> = emptyList(),
    @SerializedName("paperSize") val paperSize: String = "",
    @SerializedName("paperSizes") val paperSizes: List<String> = emptyList(),
    @SerializedName("templates") val templates: List<CloudTemplateOption> = emptyList(),
    @SerializedName("template") val template: String = "",
    @SerializedName("currentProject") val currentProject: CloudProjectAlbum? = null,
    @SerializedName("hasSettings") val hasSettings: Boolean = false,
    @SerializedName("updatedBy") val updatedBy: String = "",
    @SerializedName("updatedAt") val updatedAt: String = "",
    @SerializedName("computerId") val computerId: String = "",
    @SerializedName("computerOnline") val computerOnline: Boolean = false,
    @SerializedName("phoneOnline") val phoneOnline: Boolean = false,
    @SerializedName("pcStatus") val pcStatus: CloudPcStatus? = null
)
