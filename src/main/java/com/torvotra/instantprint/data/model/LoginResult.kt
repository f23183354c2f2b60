/*
 * Holds a login outcome: success flag, optional user, and message text.
 */
package com.torvotra.instantprint.data.model

data class LoginResult(
    val success: Boolean,
    val user: User? = null,
    val message: String = ""
)
