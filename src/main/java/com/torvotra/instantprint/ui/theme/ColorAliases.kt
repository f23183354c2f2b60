package com.torvotra.instantprint.ui.theme

// 部分页面按大写名引用同一组颜色（单独成文件，避免与 Color.kt 的 JVM getter 重名）
val Primary = primary
val TextPrimary = textPrimary
val TextSecondary = textSecondary
val TextHint = textHint
val Success = success
