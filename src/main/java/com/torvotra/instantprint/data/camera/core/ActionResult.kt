/*
 * Records how a camera action ended: whether it succeeded, a stage label, optional error text, the
 * USB I/O status and payload bytes. The companion builds the success and failure forms.
 */
package com.torvotra.instantprint.data.camera.core

data class ActionResult(
    val success: Boolean,
    val stage: String,
    val error: String? = null,
    val io: UsbIoResultEnum = UsbIoResultEnum.OK,
    val data: ByteArray = ByteArray(0),
) {
    companion object {
        fun ok(stage: String, data: ByteArray = ByteArray(0)): ActionResult = ActionResult(
            success = true,
            stage = stage,
            data = data,
        )

        /**
         * Error text comes from the argument if given, otherwise from result.error, otherwise
         * "failed". io is copied from result and data stays empty.
         */
        fun fail(stage: String, result: PtpResult, error: String? = null): ActionResult = ActionResult(
            success = false,
            stage = stage,
            error = error ?: result.error ?: "failed",
            io = result.io,
        )
    }
}
