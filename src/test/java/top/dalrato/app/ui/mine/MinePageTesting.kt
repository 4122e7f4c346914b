package top.dalrato.app.ui.mine

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.registerFresh

/** A new account, signed in in the app too, that has answered the first-run music dialog. */
fun freshUser(nickname: String, musicSetupDone: Boolean = true): ServerUser =
    ServerUser(registerFresh(nickname).email!!, FRESH_PASSWORD).also {
        if (musicSetupDone) it.call("PATCH", "api/user/music-settings", """{"setupCompleted":true}""")
    }

/** Taps the bottom bar's 我的 tab (the last node so named: the feed's own-post badge comes first), then [link] there. */
fun ComposeTestRule.openMine(link: String? = null) {
    awaitText("我的")
    onAllNodesWithText("我的").onLast().performClick()
    awaitText("每日签到")
    if (link == null) return
    // Scrolled to, a link sits at the list's bottom edge under the bottom bar, or stays there at the list's end:
    // it is pressed through its click action.
    onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("每日签到"))).performScrollToNode(hasText(link))
    onNode(hasText(link) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
}

/** The top bar's back arrow. */
fun ComposeTestRule.back() = onNodeWithContentDescription("返回").performClick()
