/*
 * Turns a controller into a no-argument callback that calls its next().
 */
package top.dalrato.app.ui.music

import top.dalrato.app.core.audio.MusicPlayerController

internal fun nextAction(controller: MusicPlayerController): () -> Unit = controller::next
