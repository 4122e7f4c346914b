/*
 * Three user-visible effects tiers, each stored by its string key.
 */
package top.dalrato.app.core.prefs

/** 用户可见的动效档位。存储为字符串 key。 */
enum class EffectsTier(val key: String, val label: String, val description: String) {
  SMOOTH(
    key = "smooth",
    label = "流畅",
    description = "动效精简 · 更省电 · 适合低端设备",
  ),
  BALANCED(
    key = "balanced",
    label = "均衡",
    description = "效果与性能兼顾 · 大多数设备推荐",
  ),
  ULTRA(
    key = "ultra",
    label = "极致",
    description = "完整液态玻璃与动效 · 适合高性能设备",
  ),
  ;

  companion object {
    /**
     * Null, unknown or "balanced" keys all yield BALANCED, so missing or corrupt stored values
     * fall back to the middle tier.
     */
    fun fromKey(key: String?): EffectsTier =
      when (key) {
        SMOOTH.key -> SMOOTH
        ULTRA.key -> ULTRA
        else -> BALANCED
      }
  }
}
