/*
 * Keeps the app's persisted settings and session data in one encrypted SharedPreferences file. The
 * data covers the auth cookie and its expiry, user profile and site config JSON, the database key,
 * theme, search history, announcement popup state, effects tier, glass preset and music position.
 * The file is opened once in the constructor, and every accessor reads or writes that single
 * instance. If opening fails, the file is deleted and rebuilt empty, and wasReset records this.
 * Writes go through apply(), so they reach disk asynchronously.
 */
package top.dalrato.app.core.prefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom

class SecurePrefs(context: Context) {
    /**
     * Set to true only when the encrypted file could not be opened and was wiped. Callers can
     * check it after construction to learn that all stored values are gone.
     */
    @Volatile
    var wasReset: Boolean = false
        private set
    private val appContext = context.applicationContext
    private val prefs = openEncryptedPrefs(appContext)

    /**
     * Makes one recovery attempt: a GeneralSecurityException or IOException from the first create
     * triggers a wipe and a second create. If that second attempt throws, the exception reaches
     * the caller.
     */
    private fun openEncryptedPrefs(context: Context): SharedPreferences {
        return try {
            create(context)
        } catch (_: GeneralSecurityException) {
            resetAndRecreate(context)
        } catch (_: IOException) {
            resetAndRecreate(context)
        }
    }

    private fun resetAndRecreate(context: Context): SharedPreferences {
        // The existing file is deleted first because a file that failed to open would fail again
        // with the same key material.
        context.deleteSharedPreferences(FILE_NAME)
        wasReset = true
        return create(context)
    }

    /**
     * MasterKey.Builder uses the default master key alias, so every call resolves to the same key.
     * Entry names are encrypted deterministically with AES256_SIV so that lookups by key still
     * work, while values use AES256_GCM.
     */
    private fun create(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveCookie(value: String, expiresAtEpochMillis: Long) {
        prefs.edit()
            .putString(KEY_COOKIE_VALUE, value)
            .putLong(KEY_COOKIE_EXPIRES_AT, expiresAtEpochMillis)
            .apply()
    }

    fun readCookieValue(): String? {
        val value = prefs.getString(KEY_COOKIE_VALUE, null)
        if (value.isNullOrBlank()) return null

        // An expiry of 0, whether stored or as the default, means the cookie never expires.
        // Otherwise the cookie counts as expired once the current time reaches the stored value.
        // For example, with expiresAt = 1000 and now = 1000, both cookie entries are cleared and
        // null is returned.
        val expiresAt = prefs.getLong(KEY_COOKIE_EXPIRES_AT, 0L)
        if (expiresAt > 0L && expiresAt <= System.currentTimeMillis()) {
            clearCookie()
            return null
        }

        return value
    }

    fun readCookieExpiresAt(): Long = prefs.getLong(KEY_COOKIE_EXPIRES_AT, 0L)

    fun clearCookie() {
        prefs.edit()
            .remove(KEY_COOKIE_VALUE)
            .remove(KEY_COOKIE_EXPIRES_AT)
            .apply()
    }

    // ── User profile ──
    fun saveUserJson(json: String) {
        prefs.edit().putString(KEY_USER_PROFILE, json).apply()
    }

    fun readUserJson(): String? = prefs.getString(KEY_USER_PROFILE, null)

    fun clearUserJson() {
        prefs.edit().remove(KEY_USER_PROFILE).apply()
    }

    // ── Site config ──
    fun saveSiteConfigJson(json: String) {
        prefs.edit().putString(KEY_SITE_CONFIG, json).apply()
    }

    fun readSiteConfigJson(): String? = prefs.getString(KEY_SITE_CONFIG, null)

    fun clearSiteConfigJson() {
        prefs.edit().remove(KEY_SITE_CONFIG).apply()
    }

    // ── Database encryption key ──
    fun getOrCreateDatabaseKey(): ByteArray {
        // A stored key is reused only if it decodes as Base64 and is exactly DB_KEY_SIZE (32)
        // bytes. A missing, malformed or wrong-length entry falls through and is overwritten with
        // a fresh random key.
        val existing = prefs.getString(KEY_DB_KEY, null)
        if (existing != null) {
            val decoded = runCatching { Base64.decode(existing, Base64.NO_WRAP) }.getOrNull()
            if (decoded != null && decoded.size == DB_KEY_SIZE) return decoded
        }

        val key = ByteArray(DB_KEY_SIZE)
        SecureRandom().nextBytes(key)
        prefs.edit()
            .putString(KEY_DB_KEY, Base64.encodeToString(key, Base64.NO_WRAP))
            .apply()
        return key
    }

    // ── Theme ──
    fun saveThemeMode(mode: String) {
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
    }

    fun readThemeMode(): String = prefs.getString(KEY_THEME_MODE, THEME_SYSTEM) ?: THEME_SYSTEM

    // ── Search history ──
    fun readSearchHistory(): List<String> {
        val raw = prefs.getString(KEY_SEARCH_HISTORY_ORDER, null)
        // The ordered joined string is the main source. The string set is only a fallback, and it
        // has no guaranteed order.
        if (!raw.isNullOrBlank()) return raw.split(SEPARATOR).filter { it.isNotBlank() }
        return prefs.getStringSet(KEY_SEARCH_HISTORY, emptySet())?.toList() ?: emptyList()
    }

    fun addSearchHistory(keyword: String) {
        val trimmed = keyword.trim()
        if (trimmed.isEmpty()) return
        // The new keyword goes first and older entries follow, with duplicates dropped and the
        // total capped at MAX_SEARCH_HISTORY. For example, with history [a, b, c], adding "b"
        // produces [b, a, c].
        val updated = LinkedHashSet<String>()
        updated.add(trimmed)
        readSearchHistory().forEach { if (updated.size < MAX_SEARCH_HISTORY) updated.add(it) }
        prefs.edit()
            .putStringSet(KEY_SEARCH_HISTORY, updated)
            .putString(KEY_SEARCH_HISTORY_ORDER, updated.joinToString(SEPARATOR))
            .apply()
    }

    fun removeSearchHistory(keyword: String) {
        // Entries are matched exactly, with no trimming. The result is written back to both the
        // set and the ordered string so that they stay consistent.
        val updated = readSearchHistory().filter { it != keyword }
        prefs.edit()
            .putStringSet(KEY_SEARCH_HISTORY, updated.toSet())
            .putString(KEY_SEARCH_HISTORY_ORDER, updated.joinToString(SEPARATOR))
            .apply()
    }

    fun clearSearchHistory() {
        prefs.edit().remove(KEY_SEARCH_HISTORY).remove(KEY_SEARCH_HISTORY_ORDER).apply()
    }

    // ── Announcement popup ──
    fun markAnnouncementPopupShown(id: Int, day: String) {
        prefs.edit()
            .putInt(KEY_POPUP_ANNOUNCEMENT_ID, id)
            .putString(KEY_POPUP_ANNOUNCEMENT_DAY, day)
            .apply()
        // The id is also recorded in the in-memory set, which is shared by all instances for the
        // life of the process.
        popupShownThisSession.add(id)
    }

    /**
     * The check returns true if the id was shown this process, or if the persisted id and day both
     * match the arguments. A stored id with a different day counts as not shown.
     */
    fun wasAnnouncementPopupShown(id: Int, day: String): Boolean =
        id in popupShownThisSession ||
            (prefs.getInt(KEY_POPUP_ANNOUNCEMENT_ID, -1) == id && prefs.getString(KEY_POPUP_ANNOUNCEMENT_DAY, null) == day)

    // ── Effects tier ──
    fun saveEffectsTierMode(mode: String) {
        prefs.edit().putString(KEY_EFFECTS_TIER_MODE, mode).apply()
    }

    fun readEffectsTierMode(): String = prefs.getString(KEY_EFFECTS_TIER_MODE, TIER_AUTO) ?: TIER_AUTO

    fun saveManualEffectsTier(tier: String) {
        prefs.edit().putString(KEY_MANUAL_EFFECTS_TIER, tier).apply()
    }

    fun readManualEffectsTier(): String = prefs.getString(KEY_MANUAL_EFFECTS_TIER, TIER_BALANCED) ?: TIER_BALANCED

    fun saveBenchmarkReportJson(json: String) {
        prefs.edit().putString(KEY_BENCHMARK_REPORT, json).apply()
    }

    fun readBenchmarkReportJson(): String? = prefs.getString(KEY_BENCHMARK_REPORT, null)

    // ── Glass preset ──
    fun saveGlassPreset(preset: String) {
        prefs.edit().putString(KEY_GLASS_PRESET, preset).apply()
    }

    fun readGlassPreset(): String = prefs.getString(KEY_GLASS_PRESET, GLASS_REFRACTIVE) ?: GLASS_REFRACTIVE

    // ── Music ──
    fun saveMusicState(trackId: Int, positionMs: Long) {
        prefs.edit()
            .putInt(KEY_MUSIC_TRACK_ID, trackId)
            .putLong(KEY_MUSIC_POSITION_MS, positionMs)
            .apply()
    }

    fun readMusicTrackId(): Int = prefs.getInt(KEY_MUSIC_TRACK_ID, -1)

    fun readMusicPositionMs(): Long = prefs.getLong(KEY_MUSIC_POSITION_MS, 0L)

    /**
     * Removes the cookie, the profile and the search history. The database key, site config,
     * theme, effects, glass, music and popup entries are kept.
     */
    fun clearUserScopedData() {
        prefs.edit()
            .remove(KEY_COOKIE_VALUE)
            .remove(KEY_COOKIE_EXPIRES_AT)
            .remove(KEY_USER_PROFILE)
            .remove(KEY_SEARCH_HISTORY)
            .remove(KEY_SEARCH_HISTORY_ORDER)
            .apply()
    }

    private companion object {
        const val FILE_NAME = "dalrato_secure_prefs"

        // ── Key constants ──
        const val KEY_COOKIE_VALUE = "auth_cookie_value"
        const val KEY_COOKIE_EXPIRES_AT = "auth_cookie_expires_at"
        const val KEY_USER_PROFILE = "user_profile_json"
        const val KEY_DB_KEY = "db_key_base64"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_SEARCH_HISTORY = "search_history"
        const val KEY_SEARCH_HISTORY_ORDER = "search_history_order"
        const val KEY_SITE_CONFIG = "site_config_json"
        const val KEY_POPUP_ANNOUNCEMENT_ID = "popup_announcement_id"
        const val KEY_POPUP_ANNOUNCEMENT_DAY = "popup_announcement_day"
        const val KEY_EFFECTS_TIER_MODE = "effects_tier_mode"
        const val KEY_MANUAL_EFFECTS_TIER = "manual_effects_tier"
        const val KEY_BENCHMARK_REPORT = "benchmark_report_json"
        const val KEY_GLASS_PRESET = "glass_preset"
        const val KEY_MUSIC_TRACK_ID = "music_track_id"
        const val KEY_MUSIC_POSITION_MS = "music_position_ms"

        // ── Value constants ──
        const val THEME_SYSTEM = "system"
        const val TIER_AUTO = "auto"
        const val TIER_SMOOTH = "smooth"
        const val TIER_BALANCED = "balanced"
        const val TIER_ULTRA = "ultra"
        const val GLASS_REFRACTIVE = "refractive"

        const val DB_KEY_SIZE = 32
        const val MAX_SEARCH_HISTORY = 10
        const val SEPARATOR = "\u0001" // joins the ordered search history entries

        // Session-only popup tracking (survives process lifetime, not app restarts)
        val popupShownThisSession = mutableSetOf<Int>()
    }
}
