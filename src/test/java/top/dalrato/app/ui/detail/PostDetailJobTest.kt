package top.dalrato.app.ui.detail

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.model.ReportReason
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.appLogin
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
class PostDetailJobTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun detail(postId: Int) = PostDetailViewModel(
        postId, ServiceLocator.postRepository, ServiceLocator.stickerRepository, ServiceLocator.configRepository,
    )

    @Test
    fun aReaderLikesFavouritesCommentsRepliesEditsDeletesAndReports() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        val postId = lin.publish("详情页测试帖子 $run，欢迎来评论", tags = "详情$run")
        val relatedId = lin.publish("同一话题的另一条帖子 $run", tags = "详情$run")
        appLogin("13800000003", "jie12345")
        val vm = detail(postId)

        // Fresh post, one view counted, the config's windows, stickers and the related post.
        vm.uiState.awaitUntil { it.post?.views == 1 && !it.isLoading && !it.commentsLoading && it.postDeleteMinutes == 30 }
        val loaded = vm.uiState.awaitUntil { it.related.isNotEmpty() && it.stickers.isNotEmpty() }
        assertEquals(relatedId, loaded.related.first().id)
        assertEquals(10, loaded.commentEditMinutes)

        vm.toggleLike()
        vm.uiState.awaitUntil { it.post!!.isLiked && it.post!!.likes == 1 && !it.isLiking }
        vm.toggleFavorite()
        vm.uiState.awaitUntil { it.post!!.isFavorited && it.post!!.favorites == 1 }

        vm.submitComment("第一条评论 [s:1]", isAnonymous = false) {}
        val first = vm.uiState.awaitUntil { it.comments.size == 1 && !it.isSubmittingComment }.comments[0]
        vm.submitComment("第二条评论，匿名", isAnonymous = true) {}
        vm.uiState.awaitUntil { it.comments.size == 2 && it.comments[0].isAnonymous }
        vm.setReplyTarget(ReplyTarget(first.id, first.id, "阿杰"))
        vm.submitComment("回复第一条", isAnonymous = false) {}
        var s = vm.uiState.awaitUntil { it.comments.last().replies.size == 1 && it.replyTarget == null }
        assertEquals(3, s.post!!.comments)
        assertEquals(3, s.commentSubmitSuccessCount)

        vm.toggleCommentLike(first.id)
        vm.uiState.awaitUntil { it.comments.last().isLiked && it.busyCommentId == null }
        vm.editComment(first.id, "改过的第一条")
        vm.uiState.awaitUntil { it.transientMessage == "评论已更新" && it.comments.last().editedAt != null }
        vm.consumeMessage()

        // The server's orders: hot puts the liked comment first, newest the latest one.
        vm.retryComments()
        assertEquals(first.id, vm.uiState.awaitUntil { !it.commentsLoading }.comments.first().id)
        vm.switchCommentSort(DetailUiState.SORT_NEWEST)
        assertTrue(vm.uiState.awaitUntil { !it.commentsLoading }.comments.first().isAnonymous)

        // Deleting the first comment takes its reply along (3 → 1).
        vm.deleteComment(first.id)
        s = vm.uiState.awaitUntil { it.transientMessage == "评论已删除" }
        assertEquals(1, s.comments.size)
        assertEquals(1, s.post!!.comments)

        vm.loadAudioText()
        assertEquals("这条语音还没有转写结果。", vm.uiState.awaitUntil { !it.isLoadingAudioText }.audioText)

        val target = mutableStateOf<ReportTarget?>(ReportTarget.PostItem(postId))
        val submitting = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val job = CoroutineScope(Dispatchers.IO).launch {
            submitReport(
                target.value!!, ServiceLocator.moderationRepository, ReportReason.SPAM.value, "广告",
                SnackbarHostState(), submitting, target, error,
            )
        }
        vm.uiState.awaitUntil { target.value == null }
        job.cancel()
        assertNull(error.value)
    }

    @Test
    fun theAuthorDeletesTheirPostWhichThenOpensAsUnavailable() {
        val run = runId()
        val jie = ServerUser("13800000003", "jie12345")
        val postId = jie.publish("马上就要删掉的测试帖子 $run")
        jie.publish("留下来的测试帖子 $run")
        appLogin("13800000003", "jie12345")
        val vm = detail(postId)
        vm.uiState.awaitUntil { it.post != null && !it.isLoading }

        var deleted = false
        vm.deletePost { deleted = true }
        vm.uiState.awaitUntil { deleted && !it.isDeletingPost }

        val again = detail(postId).uiState.awaitUntil { it.unavailableMessage != null }
        assertNull(again.post)
    }
}
