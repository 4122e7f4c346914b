package top.dalrato.app.ui.publish

import java.io.File

/**
 * Passes the recorded file and its length in seconds unchanged to setRecordedAudio.
 */
internal class SetRecordedAudioRef(
    private val viewModel: PublishViewModel,
) : (File, Int) -> Unit {
    override fun invoke(file: File, durationSeconds: Int) {
        viewModel.setRecordedAudio(file, durationSeconds)
    }
}
