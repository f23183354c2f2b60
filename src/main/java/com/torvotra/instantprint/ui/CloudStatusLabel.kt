package com.torvotra.instantprint.ui

/** 相册大图里「分享页」一栏显示的云端状态文字（即 [cloudStatusLabel]）。 */
fun getCloudStatusLabel(item: PhotoLiveItem): String = item.cloudStatusLabel
