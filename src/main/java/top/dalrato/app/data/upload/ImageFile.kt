/*
 * Holds one picked file's name, MIME type and bytes for upload.
 */
package top.dalrato.app.data.upload

data class ImageFile(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
