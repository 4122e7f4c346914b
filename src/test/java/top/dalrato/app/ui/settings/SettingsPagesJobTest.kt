package top.dalrato.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.prefs.BenchmarkReport
import top.dalrato.app.core.prefs.EffectsTier
import top.dalrato.app.data.model.UpdateMusicSettingsRequest
import top.dalrato.app.data.model.User
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsPagesJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun await(text: String, substring: Boolean = false) = try {
        rule.awaitText(text, substring)
    } catch (e: Throwable) {
        println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        throw e
    }

    private fun tap(text: String, scroll: Boolean = true) {
        await(text)
        val node = rule.onNode(hasText(text) and hasClickAction())
        // The action itself: a row scrolled just into view may lie under the floating bottom bar.
        (if (scroll) node.performScrollTo() else node).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    /** A new account whose music set-up is done (its dialog would cover the pages). */
    private fun freshUser(nickname: String): User = registerFresh("$nickname${runId()}").also {
        runBlocking { ServiceLocator.musicRepository.updateSettings(UpdateMusicSettingsRequest(setupCompleted = true)) }
    }

    /** From the 我的 tab to 系统设置, then to its row [row]. */
    private fun openSetting(row: String) {
        await("我的")
        rule.onAllNodes(hasText("我的") and hasClickAction()).onLast().performClick() // the bottom bar's tab
        await("每日签到")
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("每日签到"))).performScrollToNode(hasText("系统设置"))
        tap("系统设置")
        tap(row)
    }

    /** Exporting my posts writes the server's JSON, with my post, to the document the system picker gave. */
    @Test
    fun exportPostsToThePickedFile() {
        val me = freshUser("导出")
        val content = "导出测试帖子 ${runId()}，看看它在不在导出的文件里"
        ServerUser(me.email!!, FRESH_PASSWORD).publish(content)
        val file = File.createTempFile("export", ".json")
        val uri = Uri.parse("content://picker.example/export.json")
        launchApp().use { scenario ->
            openSetting("导出我的数据")
            tap("导出我发布的帖子")
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
                shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            await("已导出到所选位置")
        }
        val text = file.readText()
        assertTrue(text, text.contains("\"kind\": \"posts\"") || text.contains("\"kind\":\"posts\""))
        assertTrue(text, text.contains(content))
    }

    /** A manual tier holds against a new benchmark report; back on 自动, the report's tier rules. */
    @Test
    fun performanceTierManualThenFromTheReport() {
        freshUser("档位")
        val settings = ServiceLocator.performanceSettings
        launchApp().use {
            openSetting("特效与性能")
            tap("极致")
            await("当前：极致", substring = true)
            settings.applyReport(
                BenchmarkReport(
                    score = 20, recommendedTier = "smooth", cpuCores = 4, maxFreqMhz = 1800, totalRamGb = 3f, apiLevel = 35,
                    isLowRam = false, cpuKiloOpsPerMs = 100f, supportsAgsl = true, supportsBlur = true,
                    deviceModel = "Test Phone", tierReason = "综合评分 20", durationMs = 1,
                ),
            )
            await("评分 20", substring = true)
            assertEquals(EffectsTier.ULTRA, settings.effectiveTier.value)
            tap("自动")
            await("当前：流畅", substring = true)
        }
    }

    /** The about pages (intro with FAQ, agreement), contact and sponsor open from 系统设置 with the site's texts. */
    @Test
    fun aboutContactAndSponsorPages() {
        freshUser("关于")
        launchApp().use {
            openSetting("关于我们")
            await("校园树洞是同学们匿名倾诉", substring = true)
            await("怎么匿名发帖？")
            back()
            tap("用户协议")
            await("请遵守校规校纪", substring = true)
            back()
            tap("联系我们")
            await("加入 QQ 群")
            await("抖音")
            back()
            tap("赞助支持")
            await("感谢支持")
        }
    }
}
