/*
 * Shared Compose building blocks for list and screen states: a footer for paged lists, a centered
 * error panel with retry and network-diagnosis actions, and an empty-state placeholder. The
 * composables share no state between them, and only ErrorRetry keeps its own remembered state,
 * which tracks whether a diagnosis is running and what text its result dialog shows. Each one
 * applies the caller's Modifier to its outermost element.
 */
package top.dalrato.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.theme.brandPrimary

/**
 * Loading takes precedence over hasMore. When isLoading is true the spinner shows whatever hasMore
 * is. When isLoading is false and hasMore is true, nothing is emitted at all, so the footer takes
 * no space.
 */
@Composable
fun LoadingFooter(isLoading: Boolean, hasMore: Boolean, modifier: Modifier = Modifier) {
    if (isLoading) {
        Column(
            modifier.fillMaxWidth().padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            KyProgressRing(
                modifier = Modifier.size(26.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.5.dp,
            )
        }
    } else if (!hasMore) {
        // Here the caller's modifier goes on the Text itself, while in the loading branch it goes
        // on the wrapping Column.
        Text(
            "没有更多了",
            modifier.fillMaxWidth().padding(vertical = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Fills the space it is given and centers its content. onRetry is handed straight to the retry
 * button with no local state change, so any loading feedback after a retry is up to the caller.
 */
@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // This scope is tied to the composable's time in composition. If the panel leaves the screen
    // while a diagnosis runs, the coroutine is cancelled and its result is never shown.
    val scope = rememberCoroutineScope()
    // Plain remember is used, so both this flag and the dialog text start over when the composable
    // is recreated, for example after an activity recreation.
    var diagnosing by remember { mutableStateOf(false) }
    var diagResult by remember { mutableStateOf<String?>(null) }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 错误图标——带渐变光晕
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(
                                MaterialTheme.colorScheme.error.copy(alpha = 0.16f),
                                Color.Transparent,
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is null, so accessibility services skip the icon and
                // rely on the message text below it.
                Icon(
                    Icons.Outlined.ErrorOutline, null,
                    modifier = Modifier.size(30.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With fullWidth set to false, this button stays at its content width so that it
                // and the diagnosis button fit side by side in the Row.
                KyGradientButton(
                    text = "重试",
                    onClick = onRetry,
                    fullWidth = false,
                )
                KyGlassButton(
                    text = if (diagnosing) "诊断中…" else "诊断网络",
                    onClick = {
                        if (!diagnosing) {
                            // The flag is set before launching, together with the check above, so
                            // taps during a run start no second diagnosis. The flag also switches
                            // the button label to its in-progress text.
                            diagnosing = true
                            scope.launch {
                                val result = NetworkDiagnostics.diagnose(context)
                                // Clearing the flag and storing the result here re-enables the
                                // button. Because diagResult is now non-null, the dialog below
                                // opens.
                                diagnosing = false
                                diagResult = result
                            }
                        }
                    },
                )
            }
        }
        // The dialog exists only while diagResult is non-null. Both dismissing and confirming
        // reset it to null, which removes the dialog on the next recomposition.
        diagResult?.let { result ->
            KyAlertDialog(
                onDismissRequest = { diagResult = null },
                title = "网络诊断结果",
                onConfirm = { diagResult = null },
                confirmText = "知道了",
                text = result,
            )
        }
    }
}

/**
 * Unlike ErrorRetry, this fills only the width, not the height, and pads 48dp on every side. The
 * caller's text is shown centered under an inbox icon.
 */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(48.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 空态图标——品牌色光晕
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            brandPrimary.copy(alpha = 0.16f),
                            Color.Transparent,
                        ),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon uses the brand color at 0.65 alpha while the halo uses 0.16, so the icon
            // stands out against its glow.
            Icon(
                Icons.Outlined.Inbox, null,
                modifier = Modifier.size(34.dp),
                tint = brandPrimary.copy(alpha = 0.65f),
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
