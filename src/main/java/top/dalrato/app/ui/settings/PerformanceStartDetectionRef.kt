/*
 * Wraps two Compose int states as a no-argument callback that hands them to startDetection.
 */
package top.dalrato.app.ui.settings

import androidx.compose.runtime.MutableIntState

internal class PerformanceStartDetectionRef(
    private val detectingStep: MutableIntState,
    private val detectionTicket: MutableIntState
) : () -> Unit {
    override fun invoke() {
        startDetection(detectingStep, detectionTicket)
    }
}
