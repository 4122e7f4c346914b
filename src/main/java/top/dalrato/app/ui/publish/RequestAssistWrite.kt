/*
 * Builds a request from the current keyword and tone values and the UI state's category, then
 * suspends on aiApi.assistWrite and returns its response; the state values are read once, when the
 * request is built.
 */
package top.dalrato.app.ui.publish

import androidx.compose.runtime.MutableState
import top.dalrato.app.data.api.AiApi
import top.dalrato.app.data.model.AssistWriteRequest
import top.dalrato.app.data.model.AssistWriteResponse

internal suspend fun requestAssistWrite(
    aiApi: AiApi,
    state: PublishUiState,
    aiKeywords: MutableState<String>,
    aiTone: MutableState<String>,
): AssistWriteResponse =
    aiApi.assistWrite(
        AssistWriteRequest(
            keywords = aiKeywords.value,
            tone = aiTone.value,
            category = state.category,
        ),
    )
