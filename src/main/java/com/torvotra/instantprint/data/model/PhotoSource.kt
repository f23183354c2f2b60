/*
 * Names where a photo comes from: the camera or a computer.
 */
package com.torvotra.instantprint.data.model

enum class PhotoSource {
    CAMERA, COMPUTER
}
