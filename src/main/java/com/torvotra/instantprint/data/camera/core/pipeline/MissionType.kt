/*
 * Enumerates mission kinds, each with a display label, used as plan keys.
 */
package com.torvotra.instantprint.data.camera.core.pipeline

/** 任务管线的任务类型；[label] 用于日志显示。 */
enum class MissionType(val label: String) {
    READ("读取"),

    SYNC("同步"),

    UPLOAD("上传"),

    MARK("标记"),
}
