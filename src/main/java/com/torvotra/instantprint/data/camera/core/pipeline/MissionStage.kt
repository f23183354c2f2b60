package com.torvotra.instantprint.data.camera.core.pipeline

/**
 * 任务所处阶段。
 *
 * - [LOAD_THUMBNAIL]：取缩略图。
 * - [LOAD_LARGE_PHOTO]：取大图。
 * - [SYNC]：同步。
 * - [UPLOAD]：上传。
 * - [DELIVER]：交付。
 * - [OTHER]：其它。
 */
enum class MissionStage(val label: String) {
    /**
     * Declaration order does not set the flow; MissionPlans defines each type's order.
     */
    LOAD_THUMBNAIL("取缩略图"),
    LOAD_LARGE_PHOTO("取大图"),
    SYNC("同步"),
    UPLOAD("上传"),
    DELIVER("交付"),
    OTHER("其它");
}
