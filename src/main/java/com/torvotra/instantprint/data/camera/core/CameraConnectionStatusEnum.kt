/*
 * Lists the connection states a camera can be in, each with a Chinese text label.
 */
package com.torvotra.instantprint.data.camera.core

enum class CameraConnectionStatusEnum(val label: String) {

    NOT_CONNECT("未连接"),
    INITIALIZING("初始化中"),
    CONNECTING("连接中"),
    ACTIVATED("已激活"),
    DISCONNECTED("已断开"),
    ERROR("连接错误"),
    FATAL("相机内部错误"),
    INCOMPATIBLE("相机不兼容"),
    PTP_NOT_SUPPORT("连接模式不支持"),
    POWER_OFF("相机已关机"),
    STILL_IMAGE_SAVE_DESTINATION_NOT_CONFIGURED("保存目的地未配置")
}
