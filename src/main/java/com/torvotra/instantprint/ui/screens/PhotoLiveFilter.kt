/*
 * Filter choices for the live queue, each with its display label.
 */
package com.torvotra.instantprint.ui.screens

/**
 * 实时队列筛选条件
 */
enum class PhotoLiveFilter(val label: String) {
    ALL("全部"),
    PENDING("未上传"),
    UPLOADING("上传中"),
    UPLOADED("已上传"),
    FAILED("失败")
}
