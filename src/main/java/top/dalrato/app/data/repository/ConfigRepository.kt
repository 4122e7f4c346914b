/*
 * Keeps the site configuration in a StateFlow seeded from the copy saved in SecurePrefs. After
 * each successful fetch it replaces both the saved copy and the flow value. Device tier judgement
 * is a separate pass-through call.
 */
package top.dalrato.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.ConfigApi
import top.dalrato.app.data.model.DeviceTierRequest
import top.dalrato.app.data.model.DeviceTierResponse
import top.dalrato.app.data.model.SiteConfig

/** 站点配置。 */
class ConfigRepository(
    private val configApi: ConfigApi,
    private val prefs: SecurePrefs,
    private val json: Json,
) {
    /**
     * Seeded at construction; a missing or undecodable cache falls back to a default SiteConfig().
     */
    private val _siteConfig = MutableStateFlow(cachedConfig() ?: SiteConfig())
    val siteConfig: StateFlow<SiteConfig> = _siteConfig.asStateFlow()

    fun cachedConfig(): SiteConfig? {
        val raw = prefs.readSiteConfigJson() ?: return null
        // Corrupt or incompatible JSON yields null instead of throwing.
        return runCatching { json.decodeFromString<SiteConfig>(raw) }.getOrNull()
    }

    /** 刷新配置并落盘，同时更新内存中的配置。 */
    suspend fun refreshConfig(): SiteConfig {
        val cfg = apiCall(json) { configApi.config() }
        // Saved before publishing; if apiCall throws, neither the cache nor the flow changes.
        prefs.saveSiteConfigJson(json.encodeToString(cfg))
        _siteConfig.value = cfg
        return cfg
    }

    /** 请求服务端判定设备档位。 */
    suspend fun judgeDeviceTier(request: DeviceTierRequest): DeviceTierResponse =
        apiCall(json) { configApi.judgeDeviceTier(request) }
}
