/*
 * Builds card-reader photo metadata from file attributes, reusing the image-name rule from
 * RetrieveObjectHandlesOfTypeInCardAction to choose the format code.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 读卡器分支 L1: 由文件名、大小、修改时间等构建轻量照片元数据 [CardReaderPhotoMeta]。
 */
class RetrieveLevel1ForCardReaderAction {

    fun metaOf(
        handle: Int,
        name: String,
        size: Long,
        lastModified: Long,
        storageLabel: String,
        now: Long,
    ): CardReaderPhotoMeta {
        // A zero or negative modification time falls back to now, so lastModified = 0 gives mod =
        // now.
        val mod = if (lastModified > 0) lastModified else now
        // 图片统一记为格式码 0x3801, 其它为 0
        val typeFormat = if (RetrieveObjectHandlesOfTypeInCardAction().isImageFile(name)) {
            0x3801
        } else 0
        return CardReaderPhotoMeta(
            handle,
            name,
            size,
            mod,
            storageLabel,
            typeFormat,
        )
    }
}
