/*
 * Holds one user's profile fields, all nullable and defaulting to null.
 */
package com.torvotra.instantprint.data.remote

data class WebUserInfo(
    val token: String? = null,
    val account: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val permission_level: String? = null,
    val membership_status: String? = null,
    val expire_date: String? = null,
    val avatar_url: String? = null,
    val is_alipay_bound: Boolean? = null,
    val is_admin: Boolean? = null,
    val real_name_verified: Boolean? = null
)
