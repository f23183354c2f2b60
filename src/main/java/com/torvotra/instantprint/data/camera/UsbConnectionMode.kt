/*
 * Maps each USB connection mode to its persisted string and back; fromStorage returns null for
 * null or unrecognized strings.
 */
package com.torvotra.instantprint.data.camera

/**
 * USB 连接模式；[storageValue] 为持久化时使用的字符串值。
 */
enum class UsbConnectionMode(val storageValue: String) {
    OFF("off"),
    REMOTE_SHOOT("remote_shoot"),
    MTP("mtp");

    companion object {
        /** 按持久化值查找模式；未知/缺省值返回 null。 */
        fun fromStorage(value: String?): UsbConnectionMode? =
            entries.firstOrNull { it.storageValue == value }
    }
}
