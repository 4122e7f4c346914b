package top.dalrato.app.ui.media

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes

/**
 * 自建媒体选择器：读设备 MediaStore（图片 / 视频 / 音频），按加入时间倒序排列。
 * [MediaPickerMode.IMAGES] 为多选，角标显示选择顺序，最多 [maxImages] 张，点「完成」回传；
 * 其余模式点一项即回传并关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaPickerSheet(
    mode: MediaPickerMode,
    onSelected: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
    maxImages: Int = 3,
) {
    val context = LocalContext.current
    val isMultiImage = mode == MediaPickerMode.IMAGES
    val selected = remember { mutableStateListOf<Uri>() }
    val allMedia = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    val shownCount = remember { mutableStateOf(60) }
    val permission = readPermission(mode)
    var granted by remember { mutableStateOf(context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) }
    var loading by remember { mutableStateOf(true) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        if (!ok) loading = false
    }
    // 未授权时先申请；拒绝后 granted 不变，不会反复弹出，改为显示「去授权」按钮。
    LaunchedEffect(granted) {
        if (!granted) {
            permissionLauncher.launch(permission)
            return@LaunchedEffect
        }
        allMedia.value = withContext(Dispatchers.IO) {
            runCatching { queryMedia(context, mode) }.getOrDefault(emptyList())
        }
        loading = false
    }
    val gridState = rememberLazyGridState()
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(ShownCountCollector(shownCount, allMedia))
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when (mode) {
                        MediaPickerMode.VIDEO -> "选择视频"
                        MediaPickerMode.AUDIO -> "选择音频"
                        else -> "选择图片"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                if (isMultiImage) {
                    KyGradientButton(
                        text = "完成（${selected.size}/$maxImages）",
                        onClick = {
                            onSelected(selected.toList())
                            onDismiss()
                        },
                        modifier = Modifier.width(128.dp),
                        enabled = selected.isNotEmpty(),
                        height = 36.dp,
                        cornerRadius = 18.dp,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            when {
                loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    KyProgressRing(Modifier.size(26.dp))
                }
                !granted -> Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("需要访问相册 / 媒体文件的权限", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    KyGlassButton(text = "去授权", onClick = { permissionLauncher.launch(permission) })
                }
                allMedia.value.isEmpty() -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text("设备里还没有可选的媒体", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(if (mode == MediaPickerMode.AUDIO) 1 else 4),
                    state = gridState,
                    modifier = Modifier.heightIn(max = 480.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    items(allMedia.value.take(shownCount.value), key = { it.uri.toString() }) { item ->
                        val selectedIndex = selected.indexOf(item.uri)
                        // 角标序号从 1 开始；未选中为 null。
                        val order = if (selectedIndex >= 0) selectedIndex + 1 else null
                        MediaCell(item, selectedIndex >= 0, order) {
                            if (isMultiImage) {
                                // 取消一项后，其后各项的序号依次前移。
                                if (selectedIndex >= 0) {
                                    selected.removeAt(selectedIndex)
                                } else if (selected.size < maxImages) {
                                    selected.add(item.uri)
                                } else {
                                    Toast.makeText(context, "最多选择 $maxImages 张图片", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // 单选模式直接回传这一项并关闭。
                                onSelected(listOf(item.uri))
                                onDismiss()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 网格中的一格：图片 / 视频为方形缩略图（视频带时长），音频为一行标题。 */
@Composable
internal fun MediaCell(item: MediaItem, selected: Boolean, order: Int?, onClick: () -> Unit) {
    val context = LocalContext.current
    if (item.title != null) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(KyShapes.media)
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceContainerHigh)
                .clickable(onClick = onClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.MusicNote, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                item.subtitle?.let {
                    Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (item.durationMs > 0) {
                Text(formatDuration(item.durationMs), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        return
    }
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(KyShapes.media)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(onClick = onClick),
    ) {
        if (item.isVideo) {
            val frame by produceState<Bitmap?>(null, item.uri) {
                value = withContext(Dispatchers.IO, videoFrame(context, item.uri))
            }
            frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            Text(
                formatDuration(item.durationMs),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            )
        } else {
            AsyncImage(model = item.uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (selected) {
            Box(Modifier.matchParentSize().border(2.dp, MaterialTheme.colorScheme.primary, KyShapes.media))
        }
        if (order != null) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(BrandGradients.primaryH),
                contentAlignment = Alignment.Center,
            ) { Text("$order", color = Color.White, fontSize = 11.sp) }
        }
    }
}

/** Android 13 起按媒体类型分权限，之前统一为读外部存储。 */
private fun readPermission(mode: MediaPickerMode): String = when {
    Build.VERSION.SDK_INT < 33 -> Manifest.permission.READ_EXTERNAL_STORAGE
    mode == MediaPickerMode.VIDEO -> Manifest.permission.READ_MEDIA_VIDEO
    mode == MediaPickerMode.AUDIO -> Manifest.permission.READ_MEDIA_AUDIO
    else -> Manifest.permission.READ_MEDIA_IMAGES
}

private fun queryMedia(context: Context, mode: MediaPickerMode): List<MediaItem> {
    val (collection, projection) = when (mode) {
        MediaPickerMode.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION)
        MediaPickerMode.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to
            arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST)
        else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to arrayOf(MediaStore.Images.Media._ID)
    }
    val items = mutableListOf<MediaItem>()
    context.contentResolver.query(collection, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { cursor ->
        while (cursor.moveToNext()) {
            val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
            items += when (mode) {
                MediaPickerMode.VIDEO -> MediaItem(uri, isVideo = true, durationMs = cursor.getLong(1))
                MediaPickerMode.AUDIO -> MediaItem(
                    uri,
                    isVideo = false,
                    durationMs = cursor.getLong(1),
                    title = cursor.getString(2) ?: "未命名音频",
                    subtitle = cursor.getString(3),
                )
                else -> MediaItem(uri, isVideo = false)
            }
        }
    }
    return items
}

private fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
