/*
 * Fixed composable lambdas for the user profile screen: a centered progress indicator and an
 * empty-posts message meant as lazy list items, text labels for the send-message and report
 * actions, and a label for a message button. Because each is a top-level val, every caller gets
 * the same lambda instance rather than building a new one on each recomposition.
 */
package top.dalrato.app.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.components.KyProgressRing

/** 用户主页中复用的固定可组合内容。 */

internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        KyProgressRing()
    }
}

internal val emptyPostsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("这个分类下还没有帖子")
}

internal val sendMessageText: @Composable () -> Unit = {
    Text("发私信")
}

internal val reportUserText: @Composable () -> Unit = {
    Text("举报该用户")
}

/**
 * The RowScope receiver lets this lambda fill a Material button's content slot directly, and it
 * uses the labelLarge text style.
 */
internal val messageButtonContent: @Composable RowScope.() -> Unit = {
    Text("私信", style = MaterialTheme.typography.labelLarge)
}
