/*
 * Generic response envelope; code is -1 and data is null when the response omits them.
 */
package com.torvotra.instantprint.data.remote

data class WebAuthResponse<T>(
    val code: Int = -1,
    val msg: String = "",
    val data: T? = null,
    val request_id: String? = null
)
