package top.dalrato.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.dalrato.app.testing.Backend

/**
 * Starts the app here, where there is no device: the real DalratoApp (on the stand-ins that the test
 * Application of robolectric.properties installs) and MainActivity under Robolectric, on a phone-sized
 * screen. Prints the texts of the screen it reaches and writes its screenshot to target/start-screen.png.
 * Not a test (plain `mvn test` skips it); run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Backend.ensureRunning()
        // Stands in for the RenderScript that Robolectric lacks: Haze draws its plain scrim instead of that blur.
        Class.forName("dev.chrisbanes.haze.RenderScriptBlurEffect").getMethod("access\$setEnabled\$cp", Boolean::class.javaPrimitiveType).invoke(null, false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The feed is open once its sort tabs show; then wait for its first page to settle.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("最新").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        // Every root: the activity's content and any dialog open over it (e.g. the popup announcement).
        println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))

        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        val window = activity.window
        val decor = window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        scenario.close()
    }
}
