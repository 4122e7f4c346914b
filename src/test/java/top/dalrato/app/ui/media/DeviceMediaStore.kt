package top.dalrato.app.ui.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The device's MediaStore as Robolectric sees it: rows (type, display name, duration) come from this
 * provider on the "media" authority, bytes from the shadow content resolver, as a phone serves them.
 */
class DeviceMediaStore : ContentProvider() {
    private class Row(val uri: Uri, val mime: String, val name: String, val durationMs: Long)
    private val rows = mutableListOf<Row>()

    /** Adds a file to [collection] (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI) and returns its item uri. */
    fun add(collection: Uri, mime: String, name: String, bytes: ByteArray, durationMs: Long = 0): Uri {
        val uri = ContentUris.withAppendedId(collection, rows.size + 1L)
        rows += Row(uri, mime, name, durationMs)
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return uri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        // Newest first, as the picker asks; an item uri gives its own row.
        rows.filter { it.uri == uri || it.uri.toString().startsWith("$uri/") }.reversed().forEach { row ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> ContentUris.parseId(row.uri)
                    MediaStore.MediaColumns.DISPLAY_NAME -> row.name
                    MediaStore.MediaColumns.DURATION -> row.durationMs
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = rows.find { it.uri == uri }?.mime
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install(): DeviceMediaStore = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
