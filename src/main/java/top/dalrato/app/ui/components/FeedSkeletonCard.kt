/*
 * Builds a loading placeholder for a feed card from ShimmerBox calls with fixed sizes, stacked in
 * one padded column. Nothing here reads data, so every call draws the same layout wherever the
 * content lambda is invoked.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object FeedSkeletonCard {
    // Skeleton placeholder: avatar header, text lines, 16:9 media and a row of three items.
    val content: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp)){
            Row {
                // A circular 40dp avatar. Only this box and the media box pass a shape; the others
                // use ShimmerBox's default.
                ShimmerBox(Modifier.size(40.dp), CircleShape)
                Spacer(Modifier.width(10.dp))
                // Name and subtitle bars sit beside the avatar, 30dp tall together.
                Column{
                    ShimmerBox(Modifier.width(96.dp).height(14.dp))
                    Spacer(Modifier.height(6.dp))
                    ShimmerBox(Modifier.width(64.dp).height(10.dp))
                }
            }
            Spacer(Modifier.height(14.dp))
            ShimmerBox(Modifier.fillMaxWidth().height(14.dp))
            Spacer(Modifier.height(8.dp))
            // Fractional widths make uneven text lines: in a 328dp column, 0.85 gives about 279dp
            // and 0.6 about 197dp.
            ShimmerBox(Modifier.fillMaxWidth(0.85f).height(14.dp))
            Spacer(Modifier.height(8.dp))
            ShimmerBox(Modifier.fillMaxWidth(0.6f).height(14.dp))
            Spacer(Modifier.height(14.dp))
            // Height follows width: at 328dp wide the box is 328 × 9 / 16 = 184.5dp tall.
            ShimmerBox(Modifier.fillMaxWidth().aspectRatio(16f/9f), RoundedCornerShape(8.dp))
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)){
                // Three 48dp bars with 20dp gaps span 184dp, whatever the column width.
                repeat(3) {
                    ShimmerBox(Modifier.width(48.dp).height(12.dp))
                }
            }
        }
    }

}
