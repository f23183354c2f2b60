/*
 * Reads the whole resource at a URL into one string, blocking the calling thread.
 */
package com.torvotra.instantprint.ui.screens

import java.net.URL

internal fun readJsonString(url: URL): String = url.readText()
