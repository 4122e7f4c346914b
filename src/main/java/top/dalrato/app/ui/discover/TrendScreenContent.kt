/*
 * Keeps reusable composable lambdas for a trend list as properties of a singleton object, so the
 * same lambda instance is passed on every recomposition. Three are lazy-list item bodies: a
 * centered progress ring, a failure card and a section heading. The failure card wraps the
 * column-scoped failure text, so loadFailedText keeps a ColumnScope receiver that matches KyCard's
 * content slot.
 */
package top.dalrato.app.ui.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.SectionTitle

/**
 * TrendScreen 使用的 Composable lambda 单例。
 */
internal object TrendScreenContent {
    /**
     * Full width plus Alignment.Center keeps the 28 dp ring centered horizontally within the list
     * row.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                KyProgressRing(
                    modifier = Modifier.size(28.dp),
                )
            }
        }

    val loadFailedText: @Composable ColumnScope.() -> Unit =
        @Composable {
            Text(
                "趋势数据加载失败，稍后回来重试",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    /**
     * Passes the shared loadFailedText lambda as the card body instead of creating a new one.
     */
    val loadFailedCard: @Composable LazyItemScope.() -> Unit =
        @Composable {
            KyCard(content = loadFailedText)
        }

    val allTopicsTitle: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionTitle("全部话题（按热度排序）")
        }
}
