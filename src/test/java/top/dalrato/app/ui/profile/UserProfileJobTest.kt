package top.dalrato.app.ui.profile

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.switchTo
import top.dalrato.app.ui.settings.BlockedUsersViewModel
import top.dalrato.app.ui.settings.FollowRequestsViewModel

@RunWith(RobolectricTestRunner::class)
class UserProfileJobTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun profileOf(userId: Int, viewerId: Int) = UserProfileViewModel(
        userId, viewerId, ServiceLocator.userRepository, ServiceLocator.stickerRepository, ServiceLocator.moderationRepository,
    ).also { vm -> vm.uiState.awaitUntil { !it.isLoading && !it.isLoadingPosts } }

    /** Someone's public profile: header, posts of one category, follow at once, a report, a block the blocked list undoes. */
    @Test
    fun publicProfileFollowsReportsAndBlocks() {
        val lin = runBlocking { ServiceLocator.authRepository.login("lin@campus.example", "lin12345", null) }
        val viewer = registerFresh("看主页")
        val vm = profileOf(lin.id, viewer.id)
        assertEquals("小林", vm.uiState.value.user?.nickname)
        assertEquals(FollowUiState.None, vm.uiState.value.followState)
        assertTrue(vm.uiState.value.stickers.isNotEmpty())

        vm.switchCategory("学习")
        val study = vm.uiState.awaitUntil { !it.isLoadingPosts }
        assertTrue(study.posts.isNotEmpty() && study.posts.all { it.category == "学习" })

        val followers = vm.uiState.value.followerCount
        vm.toggleFollow()
        assertEquals(followers + 1, vm.uiState.awaitUntil { !it.isFollowBusy }.followerCount)
        assertEquals(FollowUiState.Following, vm.uiState.value.followState)

        vm.reportUser("spam", "发广告")
        assertEquals("举报已提交，管理员会尽快处理", vm.uiState.awaitUntil { it.toastMessage != null }.toastMessage)
        vm.consumeToast()
        vm.toggleBlock()
        val blocked = vm.uiState.awaitUntil { !it.isBlockBusy }
        assertTrue(blocked.isBlocked)
        assertEquals(FollowUiState.None, blocked.followState)

        val list = BlockedUsersViewModel(ServiceLocator.moderationRepository)
        assertTrue(list.uiState.awaitUntil { !it.isLoading }.items.any { it.blockedId == lin.id })
        list.unblock(lin.id)
        val after = list.uiState.awaitUntil { it.message != null }
        assertEquals("已取消拉黑", after.message)
        assertTrue(after.items.none { it.blockedId == lin.id })
    }

    /** A private account: follow → pending → withdrawn → pending; the owner accepts; then following, shown in their followers, and unfollowed. */
    @Test
    fun privateAccountFollowGoesThroughARequest() {
        val owner = registerFresh("私密号")
        runBlocking { ServiceLocator.userRepository.updateProfile(UpdateProfileRequest(isPrivate = true)) }
        val fan = registerFresh("想关注")

        val vm = profileOf(owner.id, fan.id)
        vm.toggleFollow()
        assertEquals(FollowUiState.Pending, vm.uiState.awaitUntil { !it.isFollowBusy }.followState)
        assertEquals(0, vm.uiState.value.followerCount)
        vm.toggleFollow()
        assertEquals(FollowUiState.None, vm.uiState.awaitUntil { !it.isFollowBusy }.followState)
        vm.toggleFollow()
        assertEquals(FollowUiState.Pending, vm.uiState.awaitUntil { !it.isFollowBusy }.followState)

        switchTo(owner)
        val requests = FollowRequestsViewModel(ServiceLocator.userRepository)
        val pending = requests.uiState.awaitUntil { !it.isLoading }.items.single()
        assertEquals(fan.id, pending.followerId)
        requests.accept(pending.id)
        assertTrue(requests.uiState.awaitUntil { it.message != null }.items.isEmpty())
        val connections = ConnectionsViewModel("followers", owner.id, ServiceLocator.userRepository)
        assertEquals(listOf(fan.id), connections.uiState.awaitUntil { !it.isInitialLoading }.users.map { it.id })

        switchTo(fan)
        val again = profileOf(owner.id, fan.id)
        assertEquals(FollowUiState.Following, again.uiState.value.followState)
        again.toggleFollow()
        val unfollowed = again.uiState.awaitUntil { !it.isFollowBusy }
        assertEquals(FollowUiState.None to 0, unfollowed.followState to unfollowed.followerCount)
    }
}
