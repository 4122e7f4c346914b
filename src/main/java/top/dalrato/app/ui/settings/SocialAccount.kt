package top.dalrato.app.ui.settings

import kotlinx.serialization.Serializable

/** A social-media profile link (`{name, link}`). */
@Serializable
internal data class SocialAccount(
    val name: String = "",
    val link: String = "",
)
