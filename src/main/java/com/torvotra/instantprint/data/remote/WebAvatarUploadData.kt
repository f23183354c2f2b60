/*
 * Avatar upload result; avatar_url stays null if the response omits it.
 */
package com.torvotra.instantprint.data.remote

data class WebAvatarUploadData(
    val avatar_url: String? = null
)
