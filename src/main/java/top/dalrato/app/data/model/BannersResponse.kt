/*
 * Wraps the banner list, and a missing banners field decodes as an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BannersResponse(
    val banners: List<Banner> = emptyList(),
)
