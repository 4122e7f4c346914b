package top.dalrato.app.ui.detail

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.model.ReportReason
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.appLogin
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PostDetailJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** From the feed a reader opens a post, likes it, comments and replies to the comment. */
    @Test
    fun aReaderOpensAPostFromTheFeedLikesItCommentsAndReplies() {
        val run = runId()
        val lin = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        lin.publish("详情页的另一条测试帖子 $run")
        val postId = lin.publish("详情页测试帖子 $run，欢迎来评论")
        registerFresh("读者$run")
        launchApp().use {
            rule.awaitText("详情页测试帖子 $run，欢迎来评论")
            rule.onNodeWithText("详情页测试帖子 $run，欢迎来评论").performClick()
            rule.awaitText("帖子详情")
            rule.awaitText("还没有评论，来说两句吧")
            rule.onNodeWithContentDescription("点赞").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("第一条评论 $run")
            rule.onNodeWithContentDescription("发送").performClick()
            // The count changes to 1 only once the comment is stored, so the reply below targets a
            // saved comment.
            rule.awaitText("评论 1")
            rule.onNodeWithText("回复").performClick()
            // The reply hint names the comment's author, which is the freshly registered reader.
            rule.awaitText("回复 @读者$run")
            rule.onNode(hasSetTextAction()).performTextInput("回复第一条 $run")
            rule.onNodeWithContentDescription("发送").performClick()
            rule.awaitText("评论 2")
            rule.awaitText("回复第一条 $run")
        }
        val post = lin.call("GET", "api/posts/$postId")
        // Read from the server after the app is closed: one like, and two comments counting the
        // reply.
        assertEquals(1 to 2, post["likes"]!!.jsonPrimitive.int to post["comments"]!!.jsonPrimitive.int)
    }
}

@RunWith(RobolectricTestRunner::class)
class PostDetailRulesTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    /**
     * Every call builds a new view model, so a second one for the same id loads from scratch.
     */
    private fun detail(postId: Int) = PostDetailViewModel(
        postId, ServiceLocator.postRepository, ServiceLocator.stickerRepository, ServiceLocator.configRepository,
    )

    /** Favourite, anonymous comment, comment like and edit, hot/newest orders, a deleted comment's subtree, a report. */
    @Test
    fun aReaderFavouritesEditsDeletesAndReports() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        val postId = lin.publish("详情页测试帖子 $run，欢迎来评论", tags = "详情$run")
        val relatedId = lin.publish("同一话题的另一条帖子 $run", tags = "详情$run")
        // The app uses a different account from the author, so this post belongs to someone else.
        appLogin("13800000003", "jie12345")
        val vm = detail(postId)

        // Fresh post, one view counted, the config's windows, stickers and the related post.
        vm.uiState.awaitUntil { it.post?.views == 1 && !it.isLoading && !it.commentsLoading && it.postDeleteMinutes == 30 }
        val loaded = vm.uiState.awaitUntil { it.related.isNotEmpty() && it.stickers.isNotEmpty() }
        // Both posts share this run's tag, so the other one is listed as related.
        assertEquals(relatedId, loaded.related.first().id)
        assertEquals(10, loaded.commentEditMinutes)

        vm.toggleFavorite()
        vm.uiState.awaitUntil { it.post!!.isFavorited && it.post!!.favorites == 1 }

        vm.submitComment("第一条评论 [s:1]", isAnonymous = false) {}
        // The first comment is kept for the reply, like, edit and delete steps below.
        val first = vm.uiState.awaitUntil { it.comments.size == 1 && !it.isSubmittingComment }.comments[0]
        vm.submitComment("第二条评论，匿名", isAnonymous = true) {}
        // The newer anonymous comment now sits first, pushing the first comment to the end.
        vm.uiState.awaitUntil { it.comments.size == 2 && it.comments[0].isAnonymous }
        vm.setReplyTarget(ReplyTarget(first.id, first.id, "阿杰"))
        vm.submitComment("回复第一条", isAnonymous = false) {}
        var s = vm.uiState.awaitUntil { it.comments.last().replies.size == 1 && it.replyTarget == null }
        // The post counts all three: two top-level comments plus the reply.
        assertEquals(3, s.post!!.comments)
        assertEquals(3, s.commentSubmitSuccessCount)

        vm.toggleCommentLike(first.id)
        // The liked comment is the first one written, now last in the list.
        vm.uiState.awaitUntil { it.comments.last().isLiked && it.busyCommentId == null }
        vm.editComment(first.id, "改过的第一条")
        vm.uiState.awaitUntil { it.transientMessage == "评论已更新" && it.comments.last().editedAt != null }
        vm.consumeMessage()

        // The server's orders: hot puts the liked comment first, newest the latest one.
        vm.retryComments()
        // Reloading with the current hot order puts the liked comment first.
        assertEquals(first.id, vm.uiState.awaitUntil { !it.commentsLoading }.comments.first().id)
        vm.switchCommentSort(DetailUiState.SORT_NEWEST)
        // The newest order puts the anonymous second comment first.
        assertTrue(vm.uiState.awaitUntil { !it.commentsLoading }.comments.first().isAnonymous)

        // Deleting the first comment takes its reply along (3 → 1).
        vm.deleteComment(first.id)
        s = vm.uiState.awaitUntil { it.transientMessage == "评论已删除" }
        // Only the anonymous comment is left.
        assertEquals(1, s.comments.size)
        assertEquals(1, s.post!!.comments)

        vm.loadAudioText()
        // The post has no transcript, so the fallback text comes back.
        assertEquals("这条语音还没有转写结果。", vm.uiState.awaitUntil { !it.isLoadingAudioText }.audioText)

        // submitReport works on these state holders. The wait below watches target become null,
        // which marks the report as done.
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
        // The job runs in its own IO scope, so it is cancelled here rather than left running past
        // the test.
        job.cancel()
        // No error was recorded, so the report went through.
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
        // The callback sets the flag, which the wait below needs together with the end of
        // isDeletingPost.
        vm.deletePost { deleted = true }
        vm.uiState.awaitUntil { deleted && !it.isDeletingPost }

        // A new view model for the deleted id gets an unavailable message and no post.
        val again = detail(postId).uiState.awaitUntil { it.unavailableMessage != null }
        assertNull(again.post)
    }
}
