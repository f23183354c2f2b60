/*
 * Labelled save destinations; UNKNOWN covers failed reads and unrecognized values.
 */
package com.torvotra.instantprint.data.camera.core

enum class SonyStorageDest(val label: String) {
    PC_CAMERA("电脑+拍摄装置"),
    CAMERA_ONLY("仅拍摄装置"),
    PC_ONLY("仅电脑"),
    UNKNOWN("未知")
}
