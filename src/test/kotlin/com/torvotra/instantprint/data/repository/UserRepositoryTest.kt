package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = LocalStorage(app)
    private val repository = UserRepository(storage, CoroutineScope(Dispatchers.IO)).also { it.initialize(app) }

    @Test
    fun passwordLoginThenAutoLoginRestoresTheSession() = runBlocking {
        val user = repository.login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        assertEquals(BackendStub.ACCOUNT, user.account)
        assertTrue(storage.isAutoLogin())

        val restored = repository.autoLoginWithVerification().getOrThrow()
        assertEquals(BackendStub.ACCOUNT, restored.account)
        assertFalse(repository.isLastAuthDefinitivelyFailed())
    }

    @Test
    fun rejectedTokenIsRecoveredBySilentReloginWithSavedCredentials() = runBlocking {
        repository.login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        storage.saveAuthToken("expired-token")

        val restored = repository.autoLoginWithVerification().getOrThrow()

        assertEquals(BackendStub.ACCOUNT, restored.account)
        assertNotEquals("expired-token", storage.getAuthToken())
        assertFalse(repository.isLastAuthDefinitivelyFailed())
    }

    @Test
    fun rejectedTokenWithoutSavedCredentialsLogsOutDefinitively() = runBlocking {
        repository.login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        storage.saveAuthToken("expired-token")
        storage.clearLastLoginCredentials()

        assertTrue(repository.autoLoginWithVerification().isFailure)
        assertTrue(repository.isLastAuthDefinitivelyFailed())
        assertNull(storage.getAuthToken())
    }

    @Test
    fun wrongPasswordFailsWithTheServerMessage() = runBlocking {
        val result = repository.login(BackendStub.ACCOUNT, "wrong-password")
        assertEquals("账号或密码错误", result.exceptionOrNull()?.message)
        assertNull(storage.getAuthToken())
    }

    @Test
    fun smsCodeLoginSignsIn() = runBlocking {
        val code = repository.sendSmsCode(BackendStub.PHONE).getOrThrow()
        val user = repository.phoneLogin(BackendStub.PHONE, code).getOrThrow()
        assertEquals(BackendStub.ACCOUNT, user.account)
        assertEquals(BackendStub.PHONE, user.phone)
        assertTrue(repository.verifyUserWithWebAuth().getOrThrow())
    }
}
