/*
 * Holds a device's chip, board, model, core count, RAM, clock, API level and measured speed
 * figures as one serializable value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing input fields decode to these empty or zero defaults, and fields equal to them are
 * omitted on encode unless encodeDefaults is on.
 */
@Serializable
data class DeviceTierRequest(
    val socModel: String = "",
    val socManufacturer: String = "",
    val boardPlatform: String = "",
    val model: String = "",
    val cores: Int = 0,
    val totalRamGb: Float = 0f,
    val maxFreqMhz: Long = 0,
    val apiLevel: Int = 0,
    val cpuKiloOpsPerMs: Float = 0f,
    val multiCoreKiloOpsPerMs: Float = 0f,
    val memoryBandwidthMbps: Float = 0f
)
