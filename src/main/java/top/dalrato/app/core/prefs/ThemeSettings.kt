/*
 * Holds the current theme mode and the dynamic-colour flag as StateFlows. The mode is loaded from
 * SecurePrefs at construction and is written back as a string on each change, and any unrecognised
 * stored string falls back to System.
 */
package top.dalrato.app.core.prefs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.dalrato.app.ui.theme.ThemeMode

class ThemeSettings(private val prefs: SecurePrefs) {

    private val _mode = MutableStateFlow(readStoredMode())
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    /**
     * Dynamic colour starts as false on each construction and is never saved to prefs.
     */
    private val _dynamicColor = MutableStateFlow(false)
    val dynamicColor: StateFlow<Boolean> = _dynamicColor.asStateFlow()

    fun setMode(mode: ThemeMode) {
        _mode.value = mode
        prefs.saveThemeMode(
            when (mode) {
                ThemeMode.System -> "system"
                ThemeMode.Light -> "light"
                ThemeMode.Dark -> "dark"
            },
        )
    }

    fun setDynamicColor(enabled: Boolean) {
        _dynamicColor.value = enabled
    }

    private fun readStoredMode(): ThemeMode = when (prefs.readThemeMode()) {
        "light" -> ThemeMode.Light
        "dark" -> ThemeMode.Dark
        else -> ThemeMode.System
    }
}
