/*
 * Each method picks a HapticFeedbackConstants value and passes it through one private helper to
 * the View given at construction. Where a constant needs a newer API, the method checks
 * Build.VERSION.SDK_INT on every call. The instance holds no state beyond that View, so its
 * methods can be called in any order.
 */
package top.dalrato.app.ui.theme

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * 触觉反馈封装，按操作语义选用 [HapticFeedbackConstants]。**集中在此**：各调用点只说意图
 * （`tick()/soft()/confirm()/heavy()`），不硬编码常量。
 *
 * - [tick]：CONTEXT_CLICK。
 * - [soft]：KEYBOARD_PRESS（API27+，低于降级 VIRTUAL_KEY）。
 * - [confirm]：CONFIRM（API30+，低于降级 KEYBOARD_TAP）。
 * - [heavy]：LONG_PRESS。
 */
class KyHaptics(private val view: View) {
    /** 轻触一档（CONTEXT_CLICK）。 */
    fun tick() = perform(HapticFeedbackConstants.CONTEXT_CLICK)

    /** 轻反馈（API27+ 用 KEYBOARD_PRESS，低于降级 [HapticFeedbackConstants.VIRTUAL_KEY]）。 */
    fun soft() = perform(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) HapticFeedbackConstants.KEYBOARD_PRESS
        else HapticFeedbackConstants.VIRTUAL_KEY
    )

    /** 成功确认一声（API30+ 用 CONFIRM，低于降级 [HapticFeedbackConstants.KEYBOARD_TAP]）。 */
    fun confirm() = perform(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.KEYBOARD_TAP
    )

    /** 重反馈（LONG_PRESS）。 */
    fun heavy() = perform(HapticFeedbackConstants.LONG_PRESS)

    /**
     * The Boolean that performHapticFeedback returns is not passed back, so callers cannot tell
     * whether the feedback was performed.
     */
    private fun perform(constant: Int) {
        view.performHapticFeedback(constant)
    }
}
