/*
 * Serializable question/answer pair; absent fields decode as empty strings.
 */
package top.dalrato.app.ui.settings

import kotlinx.serialization.Serializable

@Serializable
data class FaqItem(val q: String = "", val a: String = "")
