/*
 * Registration body with account details plus captcha and SMS verification codes.
 */
package com.torvotra.instantprint.data.remote

data class RegisterRequest(
    val name: String,
    val phone: String,
    val password: String,
    val captcha_id: String,
    val captcha_code: String,
    val sms_code: String
)
