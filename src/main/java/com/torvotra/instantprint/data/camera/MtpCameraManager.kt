package com.torvotra.instantprint.data.camera

// 表示“全部存储”的伪存储 ID
const val STORAGE_ALL_PSEUDO_ID = -1
/**
 * MTP object format code for JPEG images.
 */
private const val MTP_FORMAT_JPEG = 0x3801
