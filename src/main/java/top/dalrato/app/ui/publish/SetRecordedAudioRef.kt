package top.dalrato.app.ui.publish

import java.io.File

/**
 * Passes the recorded file and durationMs, in milliseconds, unchanged to setRecordedAudio.
 */
private class SetRecordedAudioRef(
    private val viewModel: PublishViewModel,
) : (File, Int) -> Unit {
    override fun invoke(file: File, durationMs: Int) {
        viewModel.setRecordedAudio(file, durationMs)
    }
}
