package top.dalrato.app.ui.detail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import top.dalrato.app.data.model.Comment

class CommentRulesTest {
    private val tree = listOf(
        Comment(1, replies = listOf(Comment(11), Comment(12, replies = listOf(Comment(121))))),
        Comment(2),
    )

    @Test
    fun updateAndRemoveReachNestedRepliesAndCountTheWholeSubtree() {
        val updated = tree.updateComment(121) { it.copy(content = "改") }
        assertEquals("改", updated[0].replies[1].replies[0].content)
        assertEquals(tree[1], updated[1])

        val (withoutTop, removedTop) = tree.removeCommentTree(1)
        assertEquals(listOf(2), withoutTop.map { it.id })
        assertEquals(4, removedTop)

        val (withoutReply, removedReply) = tree.removeCommentTree(12)
        assertEquals(listOf(11), withoutReply[0].replies.map { it.id })
        assertEquals(2, removedReply)
        assertEquals(0, tree.removeCommentTree(99).second)
    }

    @Test
    fun editAndDeleteWindowsCountFromCreationAndZeroOrUnknownSetsNoLimit() {
        val created = "2026-12-16T10:00:00Z"
        val at = { minute: Int -> java.time.Instant.parse(created).toEpochMilli() + minute * 60_000L }
        assertTrue(isWithinWindow(created, 10, at(9)))
        assertFalse(isWithinWindow(created, 10, at(10)))
        assertTrue(isWithinWindow(created, 0, at(600)))
        assertTrue(isWithinWindow(created, null, at(600)))
    }
}
