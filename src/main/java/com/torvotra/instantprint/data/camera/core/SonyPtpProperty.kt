/*
 * Sony device property codes; SHOOTING_FILE_INFO also has an alternate code.
 */
package com.torvotra.instantprint.data.camera.core

object SonyPtpProperty {
    const val STILL_IMAGE_SAVE_DESTINATION: Int = 0xD222
    const val SHOOTING_FILE_INFO: Int = 0xD215
    const val SHOOTING_FILE_INFO_ALT: Int = 0x500B
}
