/*
 * Builds the app's Material 3 theme. It resolves dark or light from ThemeMode. It then picks
 * wallpaper-derived schemes or the fixed brand schemes below. It publishes the effects tier and
 * the motion profile, both derived from the performance settings, as composition locals. It wraps
 * all content in a full-size Surface so the scheme's background and content colour reach every
 * screen.
 */
package top.dalrato.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.prefs.MotionProfiles

/**
 * 小写别名：各界面与 Modifier.aurora 的默认参数直接引用（非 Composable）。放在此文件而非 Color.kt：
 * 同一文件里 BrandPrimary 与 brandPrimary 的 getter 在 JVM 上同名。
 */
val brandPrimary = BrandPrimary
/**
 * Same role as brandPrimary: a plain top-level val, so it can be read outside composition, for
 * example in default parameter values.
 */
val brandSecondary = BrandSecondary
val brandHeat = BrandHeat

/** 主题模式：跟随系统 / 浅色 / 深色（ThemeSettings 持久化）。 */
enum class ThemeMode { System, Light, Dark }

/**
 * Fixed light scheme used when dynamic colour is off or the device is below Android 12.
 * onBackground reuses the surface text colour, so text reads the same on the background and on
 * surfaces. Roles not set here keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = BrandPrimary,
    secondary = BrandSecondary,
    tertiary = BrandAccent,
    background = LightBackground,
    surface = LightSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurface = LightOnSurface,
    onBackground = LightOnSurface,
    onSurfaceVariant = LightOnSurfaceVariant,
    outline = LightOutline,
    outlineVariant = LightOutlineVariant,
    error = ErrorLight,
)

/**
 * Dark counterpart: primary and secondary switch to their dark brand variants, while tertiary
 * shares BrandAccent with the light scheme.
 */
private val DarkColors = darkColorScheme(
    primary = BrandPrimaryDark,
    secondary = BrandSecondaryDark,
    tertiary = BrandAccent,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurface = DarkOnSurface,
    onBackground = DarkOnSurface,
    onSurfaceVariant = DarkOnSurfaceVariant,
    outline = DarkOutline,
    outlineVariant = DarkOutlineVariant,
    error = ErrorDark,
)

/**
 * 应用主题：按 [themeMode] 选明暗配色，[dynamicColor] 且系统支持（Android 12+）时取壁纸取色；
 * 同时按性能设置提供特效档位与动效档（[LocalEffectsTier] / [LocalMotionProfile]）。
 */
@Composable
fun DalratoTheme(themeMode: ThemeMode, dynamicColor: Boolean, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        // Follows the device setting and recomposes when it changes; Light and Dark ignore it.
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val context = LocalContext.current
    // Dynamic colour wins only when it is requested and the SDK is S (API 31) or newer. On older
    // devices the flag is ignored: for example, dynamicColor=true with Dark on API 30 gives
    // DarkColors.
    val colors = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> DarkColors
        else -> LightColors
    }
    // collectAsState on the StateFlow starts from its current value, so a change of performance
    // setting recomposes the theme and every reader of the two locals below.
    val tier by ServiceLocator.performanceSettings.effectiveTier.collectAsState()
    // Both locals come from the same tier value, so the effects tier and the motion profile always
    // agree within one composition.
    CompositionLocalProvider(
        LocalEffectsTier provides tier,
        LocalMotionProfile provides MotionProfiles.of(tier),
    ) {
        MaterialTheme(colorScheme = colors) {
            // Screens draw on transparent Scaffolds, so the themed background (and, for text
            // outside any Surface such as the floating bars, the matching content colour) comes
            // from here rather than from the light window background.
            Surface(Modifier.fillMaxSize(), color = colors.background, content = content)
        }
    }
}
