/*
 * Holds shared parts for the account forms: a common field shape and colors, a numbered step
 * indicator, a header for step cards, and an inline error row. The login and register screens both
 * use them, so a change here affects every account form at once. All the parts are stateless and
 * take their values from the caller and from MaterialTheme.
 */
package top.dalrato.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.dalrato.app.ui.theme.BrandGradients

/** 账号表单输入框的统一形状。 */
val kyFieldShape = RoundedCornerShape(14.dp)

/** 账号表单输入框的统一配色：聚焦主色描边，底色随聚焦在 surface / surfaceVariant 间切换。 */
@Composable
fun KyFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
    focusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
)

/** 步骤指示：圆形序号 + 名称，[current] 及之前的步骤点亮。 */
@Composable
fun KyStepIndicator(steps: List<String>, current: Int, modifier: Modifier = Modifier) {
    // Each step adds a circle, a label and, after every step but the last, a weighted connector
    // line. The connectors share the width left after the circles and labels.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        steps.forEachIndexed { i, label ->
            val reached = i <= current
            // A step counts as reached when its index is at or below current. For example, with
            // two steps and current 1, both circles use the brand gradient; with current 0, only
            // the first one does.
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .then(
                        if (reached) Modifier.background(BrandGradients.primaryH)
                        else Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The number shown is 1-based, while current stays a 0-based index.
                Text(
                    "${i + 1}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (reached) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = if (reached) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A connector only becomes primary once the step after it is reached (i < current).
            // With current 0, the only connector of a two-step list stays grey.
            if (i < steps.lastIndex) {
                Box(
                    Modifier
                        .padding(horizontal = 10.dp)
                        .weight(1f)
                        .height(2.dp)
                        .clip(CircleShape)
                        .background(
                            if (i < current) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                        ),
                )
            }
        }
    }
}

/** 步骤卡片的标题区：图标 + 标题 + 说明。 */
@Composable
fun KyStepCardHeader(icon: ImageVector, title: String, subtitle: String) {
    // The icon is tinted primary on a primary background at 12% opacity, so the circle follows the
    // theme's primary color in any scheme.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 表单内的行内错误提示。 */
@Composable
fun KyInlineError(message: String) {
    // The icon and the text both use the theme's error color so they read as one message.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
}
