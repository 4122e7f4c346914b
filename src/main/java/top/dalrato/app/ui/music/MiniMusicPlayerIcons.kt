/*
 * Holds two prebuilt composable lambdas that each draw a 26dp track-skip icon tinted with the
 * theme's onSurface color. One skips back and one skips forward.
 */
package top.dalrato.app.ui.music

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@JvmField
public val previousTrackIcon: ComposableLambda = composableLambdaInstance(-382427968, false,
    @Composable {
      // The string is the icon's accessibility content description. The tint is read from
      // MaterialTheme during composition, so it follows theme changes.
      Icon(Icons.Filled.SkipPrevious,
          "上一首", Modifier.size(26.dp), MaterialTheme.colorScheme.onSurface)
    })

@JvmField
public val nextTrackIcon: ComposableLambda = composableLambdaInstance(-1053566871, false,
    @Composable {
      Icon(Icons.Filled.SkipNext,
          "下一首", Modifier.size(26.dp), MaterialTheme.colorScheme.onSurface)
    })
