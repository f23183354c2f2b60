package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.remote.NetworkClient
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintRepositoryTest {

    private val serverUrl = System.getProperty("torvotra.printserver")!!

    @Test
    fun lanPrintOfAnUploadedPhoto() = runBlocking {
        val repository = PrintRepository()
        // Before a server is set every request fails instead of throwing.
        assertTrue(repository.getTotal().isFailure)

        repository.updateBaseUrl(serverUrl)
        val part = MultipartBody.Part.createFormData("photo", "lan_print.jpg", byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        assertTrue(NetworkClient.getApiService(serverUrl).uploadPhoto(part).isSuccessful)

        assertTrue("lan_print.jpg" in repository.getFilelist()!!)
        assertTrue("lan_print.jpg" in repository.getLastPhotoTimes())
        val before = repository.getTotal().getOrThrow().version

        assertTrue(repository.printByFilename("lan_print.jpg", 2).isSuccess)
        assertTrue(repository.getTotal().getOrThrow().version > before)

        assertTrue(repository.setPrintMode(true))
        assertEquals(true, repository.getPrintMode())
        assertTrue(repository.setPrintMode(false))
        assertEquals(false, repository.getPrintMode())
    }
}
