/*
 * Reads all bytes at the item's URI, or null when the resolver gives no stream.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri

internal suspend fun readItemBytes(context: Application, item: PhotoLiveItem): ByteArray? =
    context.contentResolver.openInputStream(Uri.parse(item.uri))?.use { it.readBytes() }
