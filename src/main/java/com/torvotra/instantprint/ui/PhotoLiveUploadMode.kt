package com.torvotra.instantprint.ui

/**
 * Ways photos get uploaded, each carrying its display label.
 */
enum class PhotoLiveUploadMode(val label: String) {
    MANUAL("点选上传"),
    AUTOMATIC("自动上传"),
    STARRED("标星上传")
}
