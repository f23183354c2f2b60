/*
 * Checks the CRC-64/ECMA helper against a known check value, and checks that the prefixed digest
 * of a file read through a URI equals the digest of the same bytes held in memory.
 */
package com.torvotra.instantprint.data.remote

import android.net.Uri
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Crc64Test {

    @Test
    fun crc64EcmaMatchesTheStandardCheckValue() {
        // CRC-64/ECMA-182 check value for "123456789".
        assertEquals("6c40df5f0b497347", PhotoLiveApi.crc64Ecma("123456789".toByteArray()))
        assertEquals("0000000000000000", PhotoLiveApi.crc64Ecma(ByteArray(0)))
    }

    @Test
    fun dedupeDigestOfAFileReadInChunksEqualsTheDigestOfItsBytes() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Longer than one 8 MB read, so the digest runs across a chunk boundary.
        val bytes = Random(42).nextBytes((8 shl 20) + 12_345)
        val file = File(app.cacheDir, "crc.jpg").apply { writeBytes(bytes) }

        val expected = "CRC64-ECMA:" + PhotoLiveApi.crc64Ecma(bytes)
        // The digest carries the CRC64-ECMA: prefix before the hex value; passing null for context
        // and URI digests the given bytes.
        assertEquals(expected, PhotoLiveApi.crc64Of(null, null, bytes))
        assertEquals(expected, PhotoLiveApi.crc64Of(app, Uri.fromFile(file)))
    }
}
