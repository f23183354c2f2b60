/*
 * Immutable data for one promotional slide, including its call-to-action text and URL.
 */
package com.torvotra.instantprint.ui.screens

data class PromoSlide(
    val key: String,
    val mint: Boolean,
    val badge: String,
    val title: String,
    val sub: String,
    val cta: String,
    val url: String,
)
