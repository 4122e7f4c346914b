package top.dalrato.app.testing

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import top.dalrato.stubs.AndroidKeyStoreProvider

/**
 * Surefire runs this before any test (the pom's `listener` property): it installs the Android
 * Keystore stand-in, so that the real DalratoApp, which Robolectric starts before each test, finds it.
 */
class StandInsListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreProvider.install()
    }

    override fun testStarted(description: Description?) {
        AndroidKeyStoreProvider.install()
    }
}
