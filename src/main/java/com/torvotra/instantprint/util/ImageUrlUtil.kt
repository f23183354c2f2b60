/*
 * Rewrites image URLs on two recognized hosts so they ask the image service for a resized copy, by
 * appending an x-oss-process parameter. Other hosts and blank strings come back unchanged. The
 * host test is a plain substring match anywhere in the URL.
 */
package com.torvotra.instantprint.util

/**
 * 阿里云 OSS 图片处理工具。
 *
 * 对受控域名的图片追加 OSS 图片处理参数，按所渲染的尺寸返回缩小版，由服务端完成 resize。
 *
 * 仅对受控域名追加参数——第三方图片直接透传。
 */
fun ossResizeUrl(url: String, width: Int): String {
    if (url.isBlank()) return url
    if (!(url.contains("img.cdn-host.example") || url.contains("aliyuncs.com"))) return url
    return try {
        // Uses & when a query already exists, e.g. "a.jpg?v=2" at width 400 becomes
        // "a.jpg?v=2&x-oss-process=image/resize,w_400".
        val sep = if (url.contains("?")) "&" else "?"
        "$url${sep}x-oss-process=image/resize,w_$width"
    } catch (_: Exception) {
        url
    }
}

/**
 * 列表/选择网格专用：OSS 缩图 + **WebP** 输出。
 *
 * 非受控域名/已带处理参数的 URL 透传。
 */
fun ossPhotoThumbUrl(url: String, width: Int = 320, quality: Int = 65): String {
    if (url.isBlank()) return url
    if (!(url.contains("img.cdn-host.example") || url.contains("aliyuncs.com"))) return url
    // Unlike ossResizeUrl, this returns URLs that already carry processing parameters untouched,
    // so no second one is added.
    if (url.contains("x-oss-process")) return url
    val sep = if (url.contains("?")) "&" else "?"
    return "$url${sep}x-oss-process=image/resize,w_$width/quality,q_$quality/format,webp"
}

/**
 * 详情页预览专用：按长边缩放（lfit）+ JPEG 编码。
 *
 * 非受控域名/已带处理参数的 URL 透传。
 */
fun ossPhotoPreviewUrl(url: String, maxSide: Int = 1600, quality: Int = 80): String {
    if (url.isBlank()) return url
    if (!(url.contains("img.cdn-host.example") || url.contains("aliyuncs.com"))) return url
    if (url.contains("x-oss-process")) return url
    val sep = if (url.contains("?")) "&" else "?"
    // m_lfit with equal w and h fits the image inside a maxSide square, e.g. 4000×3000 at 1600
    // gives 1600×1200.
    return "$url${sep}x-oss-process=image/resize,m_lfit,w_$maxSide,h_$maxSide/quality,q_$quality/format,jpg"
}
