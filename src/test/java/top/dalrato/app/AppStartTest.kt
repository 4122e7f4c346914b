package top.dalrato.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.testing.Backend

/**
 * The real DalratoApp starts on the stand-ins (Keystore, SQLCipher, backend) and its repositories reach
 * the backend: register with a mailed code, log out, log in, and read the session back from auth/me.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndAnAccountRoundTripsThroughTheBackend() = runBlocking {
        Backend.ensureRunning()
        ApplicationProvider.getApplicationContext<DalratoApp>()
        val auth = ServiceLocator.authRepository
        val email = "start${System.nanoTime()}@campus.example"
        auth.sendEmailCode(email, "register", null)
        val request = RegisterRequest(
            method = "email", email = email, password = "pass1234", nickname = "启动测试",
            grade = "2024级", code = Backend.lastCode(email),
        )
        auth.register(request)
        auth.logout()
        assertEquals(AuthState.LoggedOut, auth.restoreSession())

        auth.login(email, "pass1234", null)
        val restored = auth.restoreSession() as AuthState.LoggedIn
        assertEquals("启动测试", restored.user.nickname)
    }
}
