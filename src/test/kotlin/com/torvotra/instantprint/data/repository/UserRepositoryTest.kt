/*
 * Checks the user repository against the backend. A rejected token is recovered by re-login with
 * saved credentials, and the logout is definite when that cannot work. Registration goes by SMS
 * code and is followed by real-name verification. Each scenario first sets up the stored token and
 * credentials it needs.
 */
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
    fun rejectedTokenIsRecoveredBySilentReloginWithSavedCredentials() = runBlocking {
        repository.login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        // Replaces the valid token from login with one the backend rejects, while the saved
        // credentials stay.
        storage.saveAuthToken("expired-token")

        val restored = repository.autoLoginWithVerification().getOrThrow()

        assertEquals(BackendStub.ACCOUNT, restored.account)
        // The rejected token has been replaced by a fresh one from the silent re-login.
        assertNotEquals("expired-token", storage.getAuthToken())
        assertFalse(repository.isLastAuthDefinitivelyFailed())
    }

    @Test
    fun rejectedTokenWithoutWorkingSavedCredentialsLogsOutDefinitively() = runBlocking {
        // none saved, or ones the backend refuses (the account was deleted or its password changed elsewhere)
        for (refused in listOf(false, true)) {
            repository.login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
            storage.saveAuthToken("expired-token")
            // false clears the saved credentials, and true replaces them with a wrong password.
            if (refused) storage.saveLastLoginCredentials(BackendStub.ACCOUNT, "changed-elsewhere") else storage.clearLastLoginCredentials()

            assertTrue(repository.autoLoginWithVerification().isFailure)
            assertTrue(repository.isLastAuthDefinitivelyFailed())
            // A definite failure also removes the stored token.
            assertNull(storage.getAuthToken())
        }
    }

    @Test
    fun newAccountRegistersBySmsAndPassesRealNameVerification() = runBlocking {
        // A random 8-digit suffix keeps the phone number new across runs, so registration does not
        // collide with an earlier account.
        val phone = "139" + (10_000_000..99_999_999).random()
        // The returned code goes straight into register.
        val code = repository.sendSmsCode(phone, "register").getOrThrow()
        val user = repository.register("用户$phone", phone, "pass1234", "", "", code).getOrThrow()
        assertEquals(phone, user.phone)
        assertEquals(user.account, storage.getLastAccount())

        // Format rules run before any request.
        assertEquals("请输入正确的真实姓名", repository.initRealnameVerify("Tom", "11010119900307001X", "", "h5").exceptionOrNull()?.message)
        assertEquals("请输入正确的18位身份证号", repository.initRealnameVerify("张三", "1101011990", "", "h5").exceptionOrNull()?.message)

        // The certify id from init ties the confirm call to this verification, and afterwards the
        // stored user carries the verified flag.
        val init = repository.initRealnameVerify("张三", "11010119900307001X", "", "h5").getOrThrow()
        val status = repository.confirmRealnameVerify(init.certify_id!!, "张三", "11010119900307001X").getOrThrow()
        assertTrue(status.real_name_verified)
        assertTrue(storage.getUser()!!.realNameVerified)
    }
}
