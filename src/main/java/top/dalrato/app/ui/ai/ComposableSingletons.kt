package top.dalrato.app.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import top.dalrato.app.ui.theme.KyShapes

/**
 * Each lambda here is created once, so every use shares one instance instead of building a new one
 * per recomposition.
 */
internal object ComposableSingletons {

  internal object AiTreeHoleScreenKt {

    /** List item telling the user that a human agent has taken over and AI replies are paused. */
    internal val humanServiceNotice: @Composable LazyItemScope.() -> Unit = {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(KyShapes.media)
          .background(MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.6f))
          .padding(horizontal = 12.dp, vertical = 8.dp),
      ) {
        // Filling the box width lets TextAlign.Center center the text across the whole notice.
        Text(
          text = "当前由人工客服为你服务，AI 已暂停自动回复",
          modifier = Modifier.fillMaxWidth(),
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.onTertiaryContainer,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}
