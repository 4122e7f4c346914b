/*
 * Describes a serializable online-status reply that maps string keys to boolean flags.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
// 在线状态查询返回值，statuses为键到在线状态的映射（缺省时为空映射）
data class OnlineStatusResponse(
    val statuses: Map<String, Boolean> = emptyMap()
)
