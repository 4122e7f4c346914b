package top.dalrato.app.ui.checkin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Compose Lambda 单例：跨 recomposition 的同一实例，避免重复 allocation。
object `ComposableSingletons$CheckInScreenKt` {
    /**
     * The 200-character cap in this label matches the limit enforced in
     * CheckInViewModel.onContentChange.
     */
    @Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
    internal val `lambda$-327249438`: @Composable () -> Unit = {
        Text(text = "一句话寄语（可选，≤200 字）")
    }

    /**
     * contentDescription is null, so accessibility services skip this icon.
     */
    @Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
    internal val `lambda$-1916026001`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }
}
