/*
 * Checks settings pages that hand work to the system or the network: data export through the
 * document picker, the effects tier, the update, about, contact and sponsor pages, and restarting
 * an APK download. The export tests catch the picker with Robolectric shadows. They register an
 * output stream that writes a temp file for a made-up content URI, answer RESULT_OK with that URI,
 * then read the file. The download test runs a small HTTP server on a loopback socket, where
 * threads and latches fix the order of the two connections. head reads each request header off its
 * socket.
 */
package top.dalrato.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.answering
import top.dalrato.app.core.prefs.BenchmarkReport
import top.dalrato.app.core.prefs.EffectsTier
import top.dalrato.app.data.export.DataExporter
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.launchComposeHost
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.common.ApkDownloader
import top.dalrato.app.ui.login.tap
import top.dalrato.app.ui.mine.back
import top.dalrato.app.ui.mine.freshUser
import top.dalrato.app.ui.mine.openMine

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsPagesJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Exporting my posts writes the server's JSON, with my post, to the document the system picker gave. */
    @Test
    fun exportPostsToThePickedFile() {
        val me = freshUser("导出${runId()}")
        val content = "导出测试帖子 ${runId()}，看看它在不在导出的文件里"
        me.publish(content)
        // The picked document is a made-up content URI; the output stream registered for it below
        // writes into this temp file.
        val file = File.createTempFile("export", ".json")
        val uri = Uri.parse("content://picker.example/export.json")
        launchApp().use { scenario ->
            rule.openMine("系统设置")
            rule.tap("导出我的数据")
            rule.tap("导出我发布的帖子")
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
                shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
                // Answering RESULT_OK with the URI makes the app write the export into the
                // registered stream.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            rule.awaitText("已导出到所选位置")
        }
        val text = file.readText()
        // Either JSON spacing is accepted; only the kind value matters.
        assertTrue(text, text.contains("\"kind\": \"posts\"") || text.contains("\"kind\":\"posts\""))
        assertTrue(text, text.contains(content))
    }

    /** The kind picked outlives the activity being recreated while the picker is open: its result still exports it. */
    @Test
    fun exportKindSurvivesRecreationWhileThePickerIsOpen() {
        // Every request is answered with a kind named after its last path segment, so the file's
        // contents show which kind was requested.
        val exporter = DataExporter(answering(OkHttpClient()) { 200 to """{"kind":"${it.url.pathSegments.last()}"}""" })
        val file = File.createTempFile("export", ".json")
        val uri = Uri.parse("content://picker.example/favorites.json")
        launchComposeHost().use { scenario ->
            val show = { scenario.onActivity { it.setContent { ExportDataScreen(exporter) {} } } }
            show()
            rule.tap("导出我的收藏")
            // Recreated after the tap but before the result, so the result reaches a new activity
            // that must still know favorites was chosen.
            scenario.recreate()
            show()
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            rule.awaitText("已导出到所选位置", timeoutMs = 5_000)
        }
        // An exact match: favorites can only come from the request path, which the remembered kind
        // decided.
        assertEquals("""{"kind":"favorites"}""", file.readText())
    }

    /** A manual tier holds against a new benchmark report; back on 自动, the report's tier rules. */
    @Test
    fun performanceTierManualThenFromTheReport() {
        freshUser("档位${runId()}")
        val settings = ServiceLocator.performanceSettings
        launchApp().use {
            rule.openMine("系统设置")
            rule.tap("特效与性能")
            // A manual tier is set before any report arrives.
            rule.tap("极致")
            rule.awaitText("当前：极致", substring = true)
            // This report recommends smooth with a score of 20, yet the manual ULTRA must stay
            // effective.
            settings.applyReport(
                BenchmarkReport(
                    score = 20, recommendedTier = "smooth", cpuCores = 4, maxFreqMhz = 1800, totalRamGb = 3f, apiLevel = 35,
                    isLowRam = false, cpuKiloOpsPerMs = 100f, supportsAgsl = true, supportsBlur = true,
                    deviceModel = "Test Phone", tierReason = "综合评分 20", durationMs = 1,
                ),
            )
            // The page still shows the new report's score even though the tier does not follow it.
            rule.awaitText("评分 20", substring = true)
            assertEquals(EffectsTier.ULTRA, settings.effectiveTier.value)
            rule.tap("自动")
            // On 自动 the report's tier takes over, and the page must show 流畅.
            rule.awaitText("当前：流畅", substring = true)
        }
    }

    /**
     * 系统设置 downloads the newer release the site offers; the about pages (intro with FAQ, agreement), contact
     * and sponsor open there with the site's texts, and a sponsor code opens in the image viewer.
     */
    @Test
    fun updateAboutContactAndSponsorPages() {
        freshUser("关于${runId()}")
        launchApp().use {
            rule.openMine("系统设置")
            rule.awaitText("当前版本 4.4.0 · 最新版本 4.5.0")
            rule.tap("下载新版本")
            rule.awaitText("已下载：update.apk")
            rule.tap("关于我们")
            rule.awaitText("校园树洞是同学们匿名倾诉", substring = true)
            rule.awaitText("怎么匿名发帖？")
            rule.back()
            rule.tap("用户协议")
            rule.awaitText("请遵守校规校纪", substring = true)
            rule.back()
            rule.tap("联系我们")
            rule.awaitText("加入 QQ 群")
            rule.awaitText("抖音")
            rule.back()
            rule.tap("赞助支持")
            rule.awaitText("感谢支持")
            // Adding hasClickAction narrows the match to the tappable 微信支付 node.
            rule.onNode(hasContentDescription("微信支付") and hasClickAction()).performClick()
            // A node described 关闭 appearing is taken as the image viewer having opened.
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Starting the APK download again while the first one hangs still ends with the whole file. */
    @Test
    fun restartedApkDownloadEndsWithTheWholeFile() {
        // A repeating byte pattern, so any lost, repeated or misplaced range changes the bytes
        // compared at the end.
        val apk = ByteArray(200_000) { it.toByte() }
        // held lets the first connection send more after the restart. firstClosed marks the end of
        // that connection, and secondAsked marks that the second request's head has been read.
        val held = CountDownLatch(1)
        val firstClosed = CountDownLatch(1)
        val secondAsked = CountDownLatch(1)
        // Port 0 takes any free loopback port, with a backlog of 50.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                // The first answer sends half the file, then a little more once let go, and waits for the client to hang up.
                val first = server.accept()
                thread(isDaemon = true) {
                    first.use {
                        // The request head is read and ignored; this first answer never honours
                        // Range.
                        it.head()
                        // Promises the full length but sends only the first 100000 bytes.
                        it.getOutputStream().run { write("HTTP/1.1 200 OK\r\nContent-Length: ${apk.size}\r\n\r\n".toByteArray()); write(apk, 0, 100_000) }
                        // Waits up to 10 seconds to be released, then sends 1000 more bytes into
                        // what may already be a dropped connection.
                        held.await(10, TimeUnit.SECONDS)
                        it.getOutputStream().write(apk, 100_000, 1_000)
                        // Drains input until the client hangs up, so this connection ends only
                        // when the downloader closes it; any error is swallowed.
                        runCatching { while (it.getInputStream().read() >= 0) {} }
                    }
                    firstClosed.countDown()
                }
                // The second honours Range, once the first connection is over.
                server.accept().use {
                    // The start offset comes from the Range header, or is 0 when there is none.
                    val from = Regex("Range: bytes=(\\d+)-").find(it.head())?.groupValues?.get(1)?.toInt() ?: 0
                    secondAsked.countDown()
                    // Answers only after the first connection has closed, so the two replies never
                    // overlap.
                    firstClosed.await(10, TimeUnit.SECONDS)
                    // With an offset it sends 206 and the rest. From 100000, for example, it sends
                    // a Content-Length of 100000 and bytes 100000 to 199999.
                    val status = if (from > 0) "206 Partial Content" else "200 OK"
                    it.getOutputStream().run { write("HTTP/1.1 $status\r\nContent-Length: ${apk.size - from}\r\n\r\n".toByteArray()); write(apk, from, apk.size - from) }
                }
            }
            val downloader = ApkDownloader(ApplicationProvider.getApplicationContext())
            val url = "http://127.0.0.1:${server.localPort}/update.apk"
            downloader.start(url)
            // Waits for some progress, so part of the file exists before the download is started
            // again.
            downloader.state.awaitUntil { ((it as? ApkDownloader.State.Downloading)?.progress?.percent ?: 0) > 0 }
            // The second start comes while the first connection still hangs.
            downloader.start(url)
            // A new job that does not wait for the old one asks at once, resuming from the old part file.
            secondAsked.await(500, TimeUnit.MILLISECONDS)
            // Releases the first server thread, which sends its extra 1000 bytes down the old
            // connection.
            held.countDown()
            val end = downloader.state.awaitUntil { it is ApkDownloader.State.Done || it is ApkDownloader.State.Failed }
            // Passes only if the job ended Done with a file equal to all 200000 bytes. On Failed
            // the null compares unequal, and the message names the end state.
            assertArrayEquals("ended $end", apk, (end as? ApkDownloader.State.Done)?.apkFile?.readBytes())
        }
    }

    /** Reads a request's head, up to its blank line. */
    private fun Socket.head(): String {
        // Reads one byte at a time until the blank line. End of stream stops early and returns
        // what was read, and each byte becomes one char, which fits ASCII headers.
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(getInputStream().read().takeIf { it >= 0 }?.toChar() ?: break)
        return head.toString()
    }
}
