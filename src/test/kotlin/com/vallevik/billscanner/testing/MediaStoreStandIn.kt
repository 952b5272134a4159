package com.vallevik.billscanner.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the device's MediaStore (Robolectric has none): each inserted row is a file in the
 * app's cache, readable and writable through the ContentResolver as on a phone.
 */
class MediaStoreStandIn : ContentProvider() {
    /** Row uri → (display name, file). */
    val rows = linkedMapOf<Uri, Pair<String, File>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1
        val row = Uri.withAppendedPath(uri, "$id")
        rows[row] = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to
            File(context!!.cacheDir, "media-$id").apply { createNewFile() }
        // Robolectric's resolver serves registered streams before asking a provider for a file.
        val file = rows.getValue(row).second
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(file) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(row) { FileInputStream(file) }
        return row
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { rows[uri]?.let { addRow(arrayOf(it.first)) } }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = if (uri in rows) 1 else 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.remove(uri)?.second?.delete() == true) 1 else 0

    override fun getType(uri: Uri): String? = null

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
