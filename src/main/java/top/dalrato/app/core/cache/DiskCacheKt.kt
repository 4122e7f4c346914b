@file:JvmName("DiskCacheKt")

package top.dalrato.app.core.cache

import top.dalrato.app.core.net.ApiException

/**
 * 可从离线缓存降级恢复的错误：网络异常 / 5xx。
 */
val ApiException.isOfflineRecoverable: Boolean get() = isNetworkFailure || statusCode >= 500
