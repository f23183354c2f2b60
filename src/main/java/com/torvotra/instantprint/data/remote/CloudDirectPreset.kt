/*
 * Holds a named preset whose settings stay as a raw JSON object.
 */
package com.torvotra.instantprint.data.remote

import org.json.JSONObject

data class CloudDirectPreset(
    val key: String,
    val name: String,
    val values: JSONObject
)
