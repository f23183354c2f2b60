package com.torvotra.instantprint.data.camera

/**
 * 相机对象的加载等级。
 */
enum class CameraObjectLevel(val level: Int, val label: String) {
    /** 仅列表元数据，不含 byte。 */
    LIST(0, "列表元数据"),
    /** 缩略图。 */
    THUMBNAIL(1, "缩略图"),
    /** 中图。 */
    PREVIEW(2, "中图"),
    /** 原图。 */
    ORIGINAL(3, "原图");

    /**
     * Only LIST carries no bytes; every other level holds image data.
     */
    val isByteLevel: Boolean get() = this != LIST

    companion object {
        /**
         * Unknown level numbers fall back to LIST instead of throwing.
         */
        fun fromLevel(level: Int): CameraObjectLevel =
            entries.firstOrNull { it.level == level } ?: LIST

        /**
         * 某一 byte 等级的完整降级链。
         * ORIGINAL → [ORIGINAL, PREVIEW, THUMBNAIL]
         * PREVIEW  → [PREVIEW, THUMBNAIL]
         * THUMBNAIL → [THUMBNAIL]
         * LIST → []
         */
        fun degradeChain(target: CameraObjectLevel): List<CameraObjectLevel> = when (target) {
            // Chains run from the target down to THUMBNAIL and never include LIST.
            ORIGINAL -> listOf(ORIGINAL, PREVIEW, THUMBNAIL)
            PREVIEW -> listOf(PREVIEW, THUMBNAIL)
            THUMBNAIL -> listOf(THUMBNAIL)
            LIST -> emptyList()
        }
    }
}
