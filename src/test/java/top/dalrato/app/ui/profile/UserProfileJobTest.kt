/*
 * Tests the user profile two ways: end to end through the launched app, and through
 * UserProfileViewModel directly. The UI tests first set up accounts, follows and privacy on the
 * server. They then walk from the 我的 page to a profile or list and check both what is shown and
 * what the server holds. The last test builds the ViewModel over in-process answers instead, and
 * holds one page reply with HeldReply to check what happens to a page that arrives after a
 * category switch.
 */
package top.dalrato.app.ui.profile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.ApiClient
import top.dalrato.app.core.net.HeldReply
import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.net.answering
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.ModerationApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.api.UserApi
import top.dalrato.app.data.repository.ModerationRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitMain
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.mine.back
import top.dalrato.app.ui.mine.freshUser
import top.dalrato.app.ui.mine.openMine

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UserProfileJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Asks the server for this user's follow status toward userId. It returns null when the reply
     * carries no status, as after the unfollow below.
     */
    private fun ServerUser.followStatus(userId: Int) = call("GET", "api/follows/$userId")["status"]?.jsonPrimitive?.contentOrNull

    /**
     * Requiring a click action makes the match the button itself, not another node with the same
     * label.
     */
    private fun followButton(label: String) = rule.onNode(hasText(label) and hasClickAction())

    /** A follower's profile opened from my followers: their post, follow back and unfollow, block; the blocked list undoes it. */
    @Test
    fun profileFollowsUnfollowsAndBlocks() {
        val run = runId()
        val other = freshUser("他$run")
        other.publish("他的帖子 $run")
        val me = freshUser("我$run")
        // The other account follows me, so it shows up in my 粉丝 list.
        other.call("POST", "api/follows/${me.id}")

        launchApp().use {
            rule.openMine()
            rule.onNodeWithText("粉丝").performClick()
            rule.awaitText("他$run")
            rule.onNodeWithText("他$run").performClick()
            rule.awaitText("他的帖子 $run")
            followButton("关注").performClick()
            rule.awaitText("已关注")
            // The account is public, so following back is accepted at once on the server.
            assertEquals("accepted", me.followStatus(other.id))
            followButton("已关注").performClick()
            // A clickable 关注 coming back is the sign that the unfollow has finished.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("关注") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(null, me.followStatus(other.id))
            rule.onNodeWithContentDescription("更多").performClick()
            rule.onNodeWithText("拉黑该用户").performClick()
            rule.awaitText("取消拉黑")

            // Two backs leave the profile and then the followers list before the 黑名单 link is
            // opened from 我的.
            rule.back()
            rule.back()
            rule.openMine("黑名单")
            rule.awaitText("他$run")
            rule.onNodeWithText("取消拉黑").performClick()
            rule.awaitText("黑名单是空的")
        }
    }

    /** A private account's follow request, accepted from the follow requests page, which says so. */
    @Test
    fun followRequestIsAccepted() {
        val run = runId()
        val fan = freshUser("申$run")
        val me = freshUser("私$run")
        // Making the account private turns the follow below into a request that waits to be
        // accepted.
        me.call("PATCH", "api/user/profile", """{"isPrivate":true}""")
        fan.call("POST", "api/follows/${me.id}")

        launchApp().use {
            rule.openMine("关注申请")
            rule.awaitText("申$run")
            rule.onNodeWithText("通过").performClick()
            rule.awaitText("已通过该关注申请")
            rule.awaitText("暂时没有新的关注申请")
            assertEquals("accepted", fan.followStatus(me.id))
        }
    }

    /**
     * Builds the ViewModel over the app's shared repositories and returns it only once both the
     * profile and its posts have loaded.
     */
    private fun profileOf(userId: Int, viewerId: Int) = UserProfileViewModel(
        userId, viewerId, ServiceLocator.userRepository, ServiceLocator.stickerRepository, ServiceLocator.moderationRepository,
    ).also { vm -> vm.uiState.awaitUntil { !it.isLoading && !it.isLoadingPosts } }

    /** Follow states on a private account: request → withdrawn → request; accepted → following; unfollowed → none, count back to 0. */
    @Test
    fun privateAccountFollowStates() {
        val owner = freshUser("私密号")
        owner.call("PATCH", "api/user/profile", """{"isPrivate":true}""")
        val fan = freshUser("想关注")

        val vm = profileOf(owner.id, fan.id)
        vm.toggleFollow()
        // On a private account the first toggle gives Pending, and the follower count stays at 0.
        assertEquals(FollowUiState.Pending, vm.uiState.awaitUntil { !it.isFollowBusy }.followState)
        assertEquals(0, vm.uiState.value.followerCount)
        vm.toggleFollow()
        assertEquals(FollowUiState.None, vm.uiState.awaitUntil { !it.isFollowBusy }.followState)
        vm.toggleFollow()
        assertEquals(FollowUiState.Pending, vm.uiState.awaitUntil { !it.isFollowBusy }.followState)

        val request = owner.call("GET", "api/follows/requests")["requests"]!!.toString()
        // Takes the first "id":<digits> found in the serialized requests as the request to accept.
        val requestId = Regex("\"id\":(\\d+)").find(request)!!.groupValues[1]
        owner.call("POST", "api/follows/requests/$requestId", """{"action":"accept"}""")
        // A new ViewModel reads the accepted follow and the count of 1 from the server, not from
        // the first ViewModel's state.
        val again = profileOf(owner.id, fan.id)
        assertEquals(FollowUiState.Following to 1, again.uiState.value.followState to again.uiState.value.followerCount)
        again.toggleFollow()
        val unfollowed = again.uiState.awaitUntil { !it.isFollowBusy }
        assertEquals(FollowUiState.None to 0, unfollowed.followState to unfollowed.followerCount)
    }

    /** A category switch while page 2 loads: the late page 2 is dropped, and the next page asked for is 2 again. */
    @Test
    fun latePageAfterCategorySwitchIsDropped() {
        val pages = mutableListOf<String?>()
        // Holds back any request asking for page 2 until release is called.
        val held = HeldReply { it.url.queryParameter("page") == "2" }
        val api = ApiClient(PersistentCookieJar(SecurePrefs(ApplicationProvider.getApplicationContext()))).answering {
            val page = it.url.queryParameter("page")
            // Records the page parameter of each call for user 5's posts, in the order the calls
            // arrive.
            if (it.url.encodedPath == "/api/user/5/posts") pages += page
            held.pass(it)
            // Each page answers with two posts whose ids are the page number followed by 1 or 2,
            // one 学习 and one 表白. For example, page 1 gives 11 and 12.
            200 to """{"posts":[{"id":${page}1,"category":"学习"},{"id":${page}2,"category":"表白"}],"hasMore":true}"""
        }
        val vm = UserProfileViewModel(
            5, 1, UserRepository(api.create(UserApi::class.java), appJson), StickerRepository(api.create(StickerApi::class.java), appJson),
            ModerationRepository(api.create(ModerationApi::class.java), appJson),
        )
        vm.uiState.awaitUntil { !it.isLoadingPosts }
        vm.loadMorePosts()
        // Waits until the page-2 request has arrived and is being held.
        awaitMain { held.arrived.count == 0L }
        // The switch happens while page 2 is still held, and it makes its own request for page 1.
        vm.switchCategory("学习")
        vm.uiState.awaitUntil { !it.isLoadingPosts }
        held.release()
        // Only 11, the 学习 post from page 1, remains. The late page 2 (ids 21 and 22) was not
        // merged in.
        assertEquals(listOf(11), vm.uiState.value.posts.map { it.id })
        vm.loadMorePosts()
        vm.uiState.awaitUntil { !it.isLoadingMore }
        // The pages asked for are 1 at the start, 2 (held), 1 after the switch, and 2 again from
        // the last loadMorePosts, so paging restarted after the switch.
        assertEquals(listOf("1", "2", "1", "2"), pages)
    }
}
