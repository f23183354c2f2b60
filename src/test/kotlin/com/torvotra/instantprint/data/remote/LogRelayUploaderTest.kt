package com.torvotra.instantprint.data.remote

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogRelayUploaderTest {

    @Test
    fun logUploadReachesTheRelay() {
        assertTrue(LogRelayUploader.upload("SN-0001", "Robolectric", "4.3.20", "USB_DIAG_20261020_0010", "[I] 日志上传测试"))
    }
}
