/*
 * Captcha payload; both fields are null when the response omits them.
 */
package com.torvotra.instantprint.data.remote

data class WebCaptchaData(
    val captcha_id: String? = null,
    val image: String? = null
)
