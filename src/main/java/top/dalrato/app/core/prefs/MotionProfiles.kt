/*
 * Maps each EffectsTier to a fixed MotionProfile. The profiles scale up from SMOOTH, which turns
 * off list entrance, stagger, blur, specular highlights, shader, particles and ambient animation,
 * to ULTRA, which turns all of them on.
 */
package top.dalrato.app.core.prefs

/** 三档动效预设：档位 -> 动效参数。 */
object MotionProfiles {
  val SMOOTH =
    MotionProfile(
      navPushDurationMs = 200,
      navFadeDurationMs = 120,
      springStiffness = 700f,
      springDamping = 1.0f,
      listEntrance = false,
      staggerIntervalMs = 0,
      refractionShader = false,
      glassBlurRadiusDp = 0f,
      glassSpecular = false,
      particleBurst = false,
      ambientAnimation = false,
    )

  /**
   * BALANCED keeps blur, specular highlights and ambient animation, while the refraction shader,
   * particle bursts and list entrance stay off.
   */
  val BALANCED =
    MotionProfile(
      navPushDurationMs = 300,
      navFadeDurationMs = 170,
      springStiffness = 420f,
      springDamping = 0.85f,
      listEntrance = false,
      staggerIntervalMs = 28,
      refractionShader = false,
      glassBlurRadiusDp = 22f,
      glassSpecular = true,
      particleBurst = false,
      ambientAnimation = true,
    )

  val ULTRA =
    MotionProfile(
      navPushDurationMs = 420,
      navFadeDurationMs = 220,
      springStiffness = 380f,
      springDamping = 0.78f,
      listEntrance = true,
      staggerIntervalMs = 40,
      refractionShader = true,
      glassBlurRadiusDp = 26f,
      glassSpecular = true,
      particleBurst = true,
      ambientAnimation = true,
    )

  /**
   * The when is exhaustive over the enum, so adding a tier will not compile until it is given a
   * profile here.
   */
  fun of(tier: EffectsTier): MotionProfile =
    when (tier) {
      EffectsTier.SMOOTH -> SMOOTH
      EffectsTier.BALANCED -> BALANCED
      EffectsTier.ULTRA -> ULTRA
    }
}
