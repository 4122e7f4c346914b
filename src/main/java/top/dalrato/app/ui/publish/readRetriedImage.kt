/*
 * Rereads the bytes of a pending image from its stored uri for a retry.
 */
package top.dalrato.app.ui.publish

import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile

internal suspend fun readRetriedImage(reader: ImageBytesReader, target: PendingImage): ImageFile =
    reader.read(target.uri)
