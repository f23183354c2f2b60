/*
 * Formats a nullable Int as uppercase 0x-prefixed hex, or "-" for null.
 */
package com.torvotra.instantprint.data.camera.core

fun Int?.toHexOrDash(): String = this?.toString(16)?.uppercase()?.let { "0x$it" } ?: "-"
@JvmName("hexOrDash") fun toHexOrDash(value: Int?): String = value.toHexOrDash()
