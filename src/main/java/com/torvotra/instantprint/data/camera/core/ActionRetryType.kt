/*
 * Retry policy for a command. The gated helpers always force DONT_RETRY.
 */
package com.torvotra.instantprint.data.camera.core

enum class ActionRetryType {
    RETRY,
    DONT_RETRY,
    DONT_RETRY_FATAL,
}
