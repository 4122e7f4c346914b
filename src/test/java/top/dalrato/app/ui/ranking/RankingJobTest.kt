package top.dalrato.app.ui.ranking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
class RankingJobTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    @Test
    fun theBoardsFollowTypeAndPeriod() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        val jie = ServerUser("13800000003", "jie12345")
        jie.like(lin.publish("排行榜点赞测试帖子一 $run"))
        jie.like(lin.publish("排行榜点赞测试帖子二 $run"))

        val vm = RankingViewModel(ServiceLocator.rankingRepository)
        val users = vm.uiState.awaitUntil { !it.isLoading }
        assertTrue(users.items.any { it.user?.nickname == "小林" && it.likeCount >= 2 })

        vm.switchType(RankingUiState.TYPE_TARGET)
        vm.uiState.awaitUntil { !it.isLoading }
        vm.switchPeriod(RankingUiState.PERIOD_ALL)
        val targets = vm.uiState.awaitUntil { !it.isLoading }
        assertTrue(targets.items.map { it.targetName }.containsAll(listOf("阿杰", "小林")))
        assertEquals((1..targets.items.size).toList(), targets.items.map { it.rank })
    }
}
