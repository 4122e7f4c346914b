/*
 * Draws one category label as a rounded, clickable chip that reports its own category through
 * onSelect. The caller owns the selection and passes it back as selected, which drives the colors:
 * categoryStyle colors and semibold text when selected, neutral surface colors when not.
 */
package top.dalrato.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.categoryStyle

/** 分类 chip：选中时用分类配色，未选中时为中性底色。 */
@Composable
fun CategoryChip(
    category: String,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Selection is exact, case-sensitive string equality with the caller's selected value.
    val isSelected = category == selected
    val style = categoryStyle(category)
    // Clipping before background rounds the fill. The clickable comes before padding, so the
    // padded area is also tappable.
    Text(
        category,
        modifier = Modifier
            .clip(KyShapes.chip)
            .background(if (isSelected) style.container else MaterialTheme.colorScheme.surfaceVariant)
            .kyClickable { onSelect(category) }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (isSelected) style.content else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
