/*
 * Shows the list of class albums and lets a logged-in user open their own uploads from the top
 * bar. GraduationScreen loads the classes in a LaunchedEffect keyed on a retry counter and keeps
 * the result in remembered state, where null means not loaded yet. The Scaffold picks an error,
 * spinner, empty or list view from that state. A HazeState links the Scaffold background to the
 * overlaid KyTopBar. GradClassRow draws one class as a cover image or placeholder icon beside the
 * name and a summary line.
 */
package top.dalrato.app.ui.graduation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.GradClass
import top.dalrato.app.data.repository.GraduationRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 时光相册首页：班级列表，点开进入班级相册；登录后可看「我的上传」。
 */
@Composable
fun GraduationScreen(
    repository: GraduationRepository,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onClassClick: (GradClass) -> Unit,
    onMineClick: () -> Unit,
) {
    // A null list means no successful load yet. An empty list means the server returned no
    // classes, which the screen treats as a different case.
    var classes by remember { mutableStateOf<List<GradClass>?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Bumped by retry, so the effect below runs again.
    var attempt by remember { mutableIntStateOf(0) }
    // Each time attempt changes, the effect restarts and fetches again. The list is not reset, so
    // a list from an earlier load stays on screen during a retry.
    LaunchedEffect(attempt) {
        errorMessage = null
        try {
            classes = repository.classes()
        } catch (e: ApiException) {
            // The fallback text covers an exception with a null message, so the error view always
            // has text to show.
            errorMessage = e.message ?: "加载失败"
        }
    }

    // The same HazeState is the blur source on the Scaffold and is passed to the top bar, which
    // ties the bar's blur to the content behind it.
    val hazeState = remember { HazeState() }
    val topSpace = topBarSpace()
    Box(Modifier.fillMaxSize()) {
        // A transparent container lets the aurora background show through, and zero insets leave
        // the spacing to the explicit top and bottom space values.
        Scaffold(
            modifier = Modifier.fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { inner ->
            val list = classes
            // The order of the branches matters: the error view shows only while no list exists,
            // so a failed retry after a successful load keeps the old list instead of an error.
            when {
                list == null && errorMessage != null -> Box(Modifier.padding(inner)) {
                    // The elvis is there because a delegated var cannot be smart-cast after the
                    // null check above.
                    ErrorRetry(errorMessage ?: "", { attempt++ })
                }
                // The spinner shows while the list is null and there is no error, including the
                // first load.
                list == null -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    KyProgressRing()
                }
                list.isEmpty() -> Box(Modifier.padding(inner).padding(top = topSpace)) { EmptyState("还没有班级相册") }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    contentPadding = PaddingValues(12.dp, topSpace, 12.dp, bottomBarSpace()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows by class id keeps each row's state tied to its class when the
                    // list changes.
                    items(list, key = { it.id }) { cls -> GradClassRow(cls) { onClassClick(cls) } }
                }
            }
        }
        // The bar is drawn over the Scaffold inside the same Box, which is why the content adds
        // topSpace of padding. The upload button appears only when logged in.
        KyTopBar("时光相册", onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState) {
            if (isLoggedIn) KyGlassButton(text = "我的上传", onClick = onMineClick)
        }
    }
}

@Composable
private fun GradClassRow(cls: GradClass, onClick: () -> Unit) {
    KyCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When no usable cover URL resolves, the same 56dp box shows a placeholder icon
            // instead.
            val cover = resolveMediaUrl(cls.coverUrl)
            Box(
                Modifier.size(56.dp).clip(KyShapes.media).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (cover != null) {
                    AsyncImage(model = cover, contentDescription = null, modifier = Modifier.size(56.dp), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank name falls back to a generic album label.
                Text(cls.name.ifBlank { "班级相册" }, style = MaterialTheme.typography.titleSmall)
                // A blank or null description is dropped. For example, description "d" with 12
                // photos gives "d · 12 张照片"; with no description it gives "12 张照片".
                Text(
                    listOfNotNull(cls.description?.takeIf { it.isNotBlank() }, "${cls.mediaCount} 张照片").joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
