/*
 * Sony control codes: two shutter codes and one USB connection-mode request.
 */
package com.torvotra.instantprint.data.camera.core

object SonySdioControlCode {
    const val SHUTTER_HALF: Int = 0xD2C1
    const val SHUTTER_RELEASE: Int = 0xD2C2
    const val USB_CONNECTION_MODE_REQUEST: Int = 0xF012
}
