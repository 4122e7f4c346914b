package top.dalrato.app.core.prefs

/** 每档位的动效参数（由 [EffectsTier] 直接决定）。 */
data class MotionProfile(
  val navPushDurationMs: Int,
  val navFadeDurationMs: Int,
  val springStiffness: Float,
  val springDamping: Float,
  val listEntrance: Boolean,
  /** 列表 / section 依次入场的相邻项延迟（毫秒）。 */
  val staggerIntervalMs: Int,
  val refractionShader: Boolean,
  val glassBlurRadiusDp: Float,
  val glassSpecular: Boolean,
  val particleBurst: Boolean,
  val ambientAnimation: Boolean,
)
