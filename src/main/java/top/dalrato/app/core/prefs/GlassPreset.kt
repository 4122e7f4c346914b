/*
 * Three glass-style presets for the UI, each stored by its string key.
 */
package top.dalrato.app.core.prefs

/** 用户界面玻璃特效样式。存储为字符串 key。 */
enum class GlassPreset(val key: String, val label: String, val description: String) {
  REFRACTIVE(
    key = "refractive",
    label = "流光琉玻",
    description = "边缘折射 · 镜面高光 · 液态质感",
  ),
  SOFT(
    key = "soft",
    label = "柔光乳玻",
    description = "高雾度 · 柔和高光 · 沉稳通透",
  ),
  CRYSTAL(
    key = "crystal",
    label = "清透水晶",
    description = "低雾度 · 细亮边 · 清澈见底",
  ),
  ;

  companion object {
    /**
     * Null or unrecognised keys, including "refractive", resolve to REFRACTIVE, the default
     * preset.
     */
    fun fromKey(key: String?): GlassPreset =
      when (key) {
        SOFT.key -> SOFT
        CRYSTAL.key -> CRYSTAL
        else -> REFRACTIVE
      }
  }
}
