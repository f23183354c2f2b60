/*
 * Carries an upload URL, a public URL and an object key together.
 */
package com.torvotra.instantprint.data.remote

data class CloudUploadTicket(
    val uploadUrl: String,
    val publicUrl: String,
    val objectKey: String
)
