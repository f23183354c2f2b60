package com.torvotra.instantprint.data.camera

/** 一次批量导入的结果：imported 含 skipped（已导入而跳过的张数），failed 为失败张数。 */
data class BrowseImportResult(val imported: Int, val skipped: Int, val failed: Int)
