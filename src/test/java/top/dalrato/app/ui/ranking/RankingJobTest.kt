/*
 * Checks the ranking screen in two ways. The first test seeds posts on the test server, published
 * by one seeded user and liked by another, then walks from Discover into the boards and scrolls
 * each list until the expected names appear. The second test builds RankingViewModel on an
 * in-process answering server that holds back the user-type reply, so that reply lands after the
 * target-type one. The compose rule is empty, so only the first test launches an activity, through
 * launchApp.
 */
package top.dalrato.app.ui.ranking

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.core.net.HeldReply
import top.dalrato.app.core.net.answeringApp
import top.dalrato.app.core.net.appJson
import top.dalrato.app.data.api.RankingApi
import top.dalrato.app.data.repository.RankingRepository
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RankingJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Retries for up to 20 seconds to scroll the one scrollable list to a node whose text is
     * exactly this name. A failed scroll, because the list has not loaded yet or the name is not
     * on it, throws. runCatching catches it and counts it as not yet, so a name below the fold
     * still passes once the list holds it.
     */
    private fun awaitRanked(name: String) {
        rule.waitUntil(20_000) {
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name)) }.isSuccess
        }
    }

    /** From Discover: the likers' board names the liked author; the confessed-to board, this week and overall, names the targets. */
    @Test
    fun theBoardsFollowTypeAndPeriod() {
        val run = runId()
        val lin = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val jie = ServerUser(Seed.JIE, Seed.JIE_PASSWORD)
        // Two posts target 榜甲 and one targets 榜乙, so the confessed-to board holds two distinct
        // targets from this run. The run suffix keeps them apart from other runs' posts on the
        // shared server.
        listOf("榜甲$run", "榜甲$run", "榜乙$run").forEach { target ->
            val body = JSONObject().put("content", "排行榜测试帖子，写给 $target").put("category", "表白").put("targetName", target)
            // Lin publishes each post and Jie likes it by the id read from the reply, which is
            // parsed through its string form.
            jie.like(lin.call("POST", "api/posts", body.toString())["id"].toString().toInt())
        }
        launchApp().use {
            rule.awaitText("发现")
            rule.onNodeWithText("发现").performClick()
            rule.onNodeWithText("排行榜").performClick()
            // Checked before any type tab is tapped, so this is whichever board the screen shows
            // first.
            awaitRanked("小林")
            rule.onNodeWithText("被表白榜").performClick()
            awaitRanked("榜甲$run")
            awaitRanked("榜乙$run")
            // Tapping 总榜 keeps the 被表白榜 type selected, so the same two targets must also appear in
            // the overall period.
            rule.onNodeWithText("总榜").performClick()
            awaitRanked("榜甲$run")
            awaitRanked("榜乙$run")
        }
    }

    /** A slower reply for the type no longer selected does not overwrite the shown board. */
    @Test
    fun anOldTypesReplyDoesNotOverwriteTheBoard() {
        // HeldReply keeps every request whose type parameter is TYPE_USER waiting until release();
        // other requests are answered straight away.
        val held = HeldReply { it.url.queryParameter("type") == RankingUiState.TYPE_USER }
        // The fake server echoes the requested type back as the only item's targetName, so the
        // board's contents show which request's reply was applied.
        val retrofit = answeringApp(held) { request ->
            200 to """{"rankings":[{"rank":1,"targetName":"${request.url.queryParameter("type")}"}]}"""
        }
        val vm = RankingViewModel(RankingRepository(retrofit.create(RankingApi::class.java), appJson))
        // Any TYPE_USER request stays held, so the TYPE_TARGET reply is the first to arrive.
        vm.switchType(RankingUiState.TYPE_TARGET)
        vm.uiState.awaitUntil { !it.isLoading }
        // Released only after the target board has loaded, the user reply becomes the late one,
        // and the single item must still read TYPE_TARGET.
        held.release()
        assertEquals(listOf(RankingUiState.TYPE_TARGET), vm.uiState.value.items.map { it.targetName })
    }
}
