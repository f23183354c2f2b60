package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-in against the backend stand-in (README: account demo / demo1234). */
@RunWith(RobolectricTestRunner::class)
class UserRepositorySignInTest {

    private val app = RuntimeEnvironment.getApplication()
    private val repository = UserRepository(LocalStorage(app), CoroutineScope(Dispatchers.IO)).also { it.initialize(app) }

    @Test
    fun passwordSignInGivesTheUserAndASessionTheServerAccepts() = runBlocking {
        val user = repository.login("demo", "demo1234").getOrThrow()
        assertEquals("demo", user.account)
        assertEquals("演示账号", user.username)
        assertEquals("demo", repository.autoLoginWithVerification().getOrThrow().account)
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersMessage() = runBlocking {
        val result = repository.login("demo", "wrong-password")
        assertTrue(result.isFailure)
        assertEquals("账号或密码错误", result.exceptionOrNull()?.message)
    }
}
