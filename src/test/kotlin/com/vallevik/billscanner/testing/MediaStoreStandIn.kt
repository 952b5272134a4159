// Stand-in for the device's MediaStore, which Robolectric lacks: Downloads saves insert rows here,
// each a file in the app's cache, written and read back through the ContentResolver as on a phone.
// Tests install it with MediaStoreStandIn.install().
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

class MediaStoreStandIn : ContentProvider() {
    /** Row uri → (display name, file). */
    private val rows = mutableMapOf<Uri, Pair<String, File>>()
    private var lastId = 0

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++lastId
        val row = Uri.withAppendedPath(uri, "$id")
        val file = File(context!!.cacheDir, "media-$id").apply { createNewFile() }
        rows[row] = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to file
        // Robolectric's resolver serves registered streams before asking a provider for a file.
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
