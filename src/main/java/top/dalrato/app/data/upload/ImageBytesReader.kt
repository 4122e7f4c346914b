/*
 * Turns a content Uri into an ImageFile held fully in memory, ready for the uploaders. read is for
 * images: it forces an image MIME type and rebuilds the file name so its extension matches that
 * type. readRaw keeps any type and the provider's display name, under a size cap the caller
 * chooses.
 */
package top.dalrato.app.data.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException

class ImageBytesReader(
    private val context: Context,
) {
    fun read(uri: Uri): ImageFile {
        val resolver = context.contentResolver
        // A missing or non-image type falls back to image/jpeg, which buildFileName then turns
        // into a .jpg extension.
        val mimeType = resolver.getType(uri)
            ?.takeIf { it.startsWith("image/") }
            ?: "image/jpeg"

        val bytes = resolver.openInputStream(uri)?.use { inputStream ->
            inputStream.readBytes()
        } ?: throw IOException("无法读取所选图片")

        // The whole stream is read before this check, so an oversized pick is still loaded once.
        // The limit is ImageUploader's 20 MB constant.
        if (bytes.size > ImageUploader.MAX_SIZE_BYTES) {
            throw IOException("图片不能超过 20MB")
        }

        return ImageFile(
            fileName = buildFileName(uri, mimeType),
            mimeType = mimeType,
            bytes = bytes,
        )
    }

    fun readRaw(uri: Uri, maxBytes: Long): ImageFile {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("无法读取所选文件")
        if (bytes.size > maxBytes) {
            // Integer division, so a 31457280-byte cap reads as 30MB.
            throw IOException("文件超过 ${maxBytes / 1024 / 1024}MB 限制")
        }
        val fileName = queryDisplayName(uri)?.takeIf { it.isNotBlank() }
            ?: "upload_${System.currentTimeMillis()}"
        return ImageFile(
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
        )
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Returns null when the provider has no display-name column or the cursor is
                // empty. Any failure from the query also yields null.
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun buildFileName(uri: Uri, mimeType: String): String {
        val rawName = queryDisplayName(uri)
        // A name with no dot is kept whole, while a name such as .hidden leaves a blank base and
        // falls back to a timestamp.
        val baseName = rawName
            ?.substringBeforeLast('.', rawName)
            ?.takeIf { it.isNotBlank() }
            ?: "image_${System.currentTimeMillis()}"

        // Every extension here is in ImageUploader's accepted list, so names built by read pass
        // its check. For example, IMG_01.jpeg with image/jpeg becomes IMG_01.jpg.
        val extension = when (mimeType.lowercase()) {
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/heic" -> ".heic"
            "image/heif" -> ".heic"
            else -> ".jpg"
        }

        return baseName + extension
    }
}
