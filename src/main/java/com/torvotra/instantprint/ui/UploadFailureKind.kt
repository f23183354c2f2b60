/*
 * Enumerates upload failure categories, from NONE through a catch-all UNKNOWN.
 */
package com.torvotra.instantprint.ui

enum class UploadFailureKind {
    NONE,
    NETWORK,
    QUOTA,
    REALNAME,
    ALBUM_FULL,
    CATEGORY_FULL,
    FILE_CORRUPTED,
    CANCELLED,
    SERVER,
    DUPLICATE_CHECK,
    UNKNOWN
}
