package top.dalrato.app.ui.profile

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.model.User
import top.dalrato.app.testing.Backend

/** Password of every account made by [registerFresh]. */
const val FRESH_PASSWORD = "pass1234"

/**
 * Registers a new account through the app (with the code the stand-in mailed), leaving the app signed
 * in as it; a new account keeps each test apart from what other runs left on the shared stand-in.
 */
fun registerFresh(nickname: String, grade: String = "2024级"): User = runBlocking {
    val auth = ServiceLocator.authRepository
    val email = "p${System.nanoTime()}@campus.example"
    auth.sendEmailCode(email, "register", null)
    auth.register(RegisterRequest(method = "email", email = email, password = FRESH_PASSWORD, nickname = nickname, grade = grade, code = Backend.lastCode(email)))
}

/** Signs the app in as [user] again. */
fun switchTo(user: User): User = runBlocking { ServiceLocator.authRepository.login(user.email!!, FRESH_PASSWORD, null) }

/** createComposeRule's host activity is not in the app manifest: this registers it before [compose] starts. */
fun withComposeHost(compose: TestRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}).around(compose)
