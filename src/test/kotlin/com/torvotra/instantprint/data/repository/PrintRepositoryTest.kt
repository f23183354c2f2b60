package com.torvotra.instantprint.data.repository

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintRepositoryTest {

    @Test
    fun requestsBeforeAPcIsSetFailInsteadOfThrowing() = runBlocking {
        // (LAN print through a set PC is the print job tests')
        assertTrue(PrintRepository().getTotal().isFailure)
    }
}
