/*
 * Phone registration payload of phone, SMS code and password, with an optional name.
 */
package com.torvotra.instantprint.data.remote

data class PhoneRegisterRequest(
    val phone: String,
    val sms_code: String,
    val password: String,
    val name: String? = null
)
