/*
 * Draws a circular avatar of the given dp size. The brand gradient fills the clipped circle first,
 * then either the resolved image covers it or a white person icon sits centred on it.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.ui.theme.BrandGradients

/** 圆形头像（[size] 单位 dp）；没有可用地址时显示品牌渐变底上的人像图标。 */
@Composable
fun FluentAvatar(avatarUrl: String?, size: Int, modifier: Modifier = Modifier) {
    // The icon fallback depends only on resolveMediaUrl returning null. A non-null URL that fails
    // to load leaves the bare gradient visible.
    val url = resolveMediaUrl(avatarUrl)
    Box(
        modifier.size(size.dp).clip(CircleShape).background(BrandGradients.primaryDiag),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(model = url, contentDescription = "头像", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // The icon is 55% of the circle, so size 40 gives a 22dp icon.
            Icon(Icons.Filled.Person, contentDescription = null, tint = Color.White, modifier = Modifier.size((size * 0.55f).dp))
        }
    }
}
