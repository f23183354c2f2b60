/*
 * Helpers for the photo live screen's tray items. They filter items by quick scope, decide whether
 * cloud visibility may be toggled, and choose the status label shown for each item. They also fold
 * server data into items: cloudReceipt builds a CloudPhotoState from a confirmed photo, and
 * withCloudState copies that state into an item, clears the stale flag and picks the upload phase.
 * The two regexes find an XMP rating in either element or attribute form.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.CloudPhotoState
import com.torvotra.instantprint.data.remote.ConfirmPhotoItem

/** 单张文件最大上传重试次数 */
const val MAX_UPLOAD_RETRY = 5

/** 上传并发数 */
private const val UPLOAD_CONCURRENCY = 3

/**
 * 客户端快捷筛选：
 * - TODAY   今天拍摄（拍摄时间落在今天）
 * - RATED   有评分
 * - PROTECTED 已保护
 */
fun PhotoLiveItem.matchesQuickScope(scope: UploadQuickScope): Boolean = when (scope) {
    UploadQuickScope.ALL -> true
    // Items with no capture time (0) never count as today.
    UploadQuickScope.TODAY -> dateTaken > 0L && isSameCalendarDay(dateTaken, System.currentTimeMillis())
    UploadQuickScope.RATED -> starRating > 0
    UploadQuickScope.PROTECTED -> isProtected
}

/**
 * Compares year and day-of-year in the default time zone, so 23:59 and 00:01 the next day are
 * different days.
 */
private fun isSameCalendarDay(a: Long, b: Long): Boolean {
    val ca = java.util.Calendar.getInstance().apply { timeInMillis = a }
    val cb = java.util.Calendar.getInstance().apply { timeInMillis = b }
    return ca[java.util.Calendar.YEAR] == cb[java.util.Calendar.YEAR]
        && ca[java.util.Calendar.DAY_OF_YEAR] == cb[java.util.Calendar.DAY_OF_YEAR]
}

/**
 * 托盘图片能否切换云端可见性：需有远端 ID、云端未消失、状态为 SUCCESS 或 SKIPPED，
 * 且目标可见性与当前不同。
 */
fun canChangeShareVisibility(item: PhotoLiveItem, hide: Boolean): Boolean = with(item) {
    if (remotePhotoId <= 0 || cloudState?.gone == true) return false
    if (status != PhotoLiveUploadStatus.SUCCESS && status != PhotoLiveUploadStatus.SKIPPED) return false
    // Returns false when the item is already in the requested state.
    if (remoteHidden == hide) return false
    if (!hide && awaitingRetouch) return false // 等待修图时不能取消隐藏
    return true
}

val PhotoLiveItem.cloudStatusLabel: String
    get() {
        // Order matters: a gone cloud state beats the stale flag, and the stale flag beats any
        // other cloud label. The fallback labels below apply only when there is no cloudState.
        cloudState?.takeIf { it.gone }?.let { return it.label }
        if (cloudStatusStale) return "云端状态待同步"
        cloudState?.let { return it.label }
        if (status == PhotoLiveUploadStatus.SKIPPED && remotePhotoId <= 0) return "相册已有"
        if (remoteHidden) return "已隐藏"
        if (awaitingRetouch) return "等修图"
        return "已上传 · 待同步"
    }

/**
 * The URL goes to editedUrl when retouchStatus is retouched or retouch_review, and to originalUrl
 * otherwise. A null status becomes "unknown" but still counts as visible.
 */
fun ConfirmPhotoItem.cloudReceipt(): CloudPhotoState = CloudPhotoState(
    lookupId = id,
    photoId = id,
    status = status ?: "unknown",
    visible = status != "hidden",
    retouchStatus = retouchStatus,
    categoryId = categoryId,
    originalUrl = url.takeUnless { retouchStatus == "retouched" || retouchStatus == "retouch_review" },
    editedUrl = url.takeIf { retouchStatus == "retouched" || retouchStatus == "retouch_review" }
)

/**
 * A null editedUrl keeps the previous remoteShowUrl.
 */
fun PhotoLiveItem.withCloudState(state: CloudPhotoState): PhotoLiveItem = copy(
    cloudState = state,
    cloudStatusStale = false,
    remoteShowUrl = state.editedUrl ?: remoteShowUrl,
    remoteHidden = state.status == "hidden",
    awaitingRetouch = state.awaitingProcessing,
    phase = if (state.awaitingProcessing) {
        UploadPhase.SERVER_PROCESSING
    } else {
        UploadPhase.DISPLAYED
    }
)

/**
 * Group 1 holds the signed rating from <Rating>n</Rating>, with or without the xmp: prefix.
 */
internal val xmpRatingElement = Regex("<(?:xmp:)?Rating\\s*>\\s*(-?\\d+)\\s*</(?:xmp:)?Rating\\s*>")

/**
 * Matches the attribute form xmp:Rating="n" with single or double quotes.
 */
internal val xmpRatingAttribute = Regex("\\bxmp:Rating\\s*=\\s*[\"']\\s*(-?\\d+)\\s*[\"']")
