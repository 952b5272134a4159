package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.SavedFile
import java.io.File

/**
 * Hand an export to the system share sheet, under the saved file's display name when the
 * save succeeded and under [filename] otherwise.
 */
suspend fun shareExportedFile(
    downloads: Downloads,
    file: File?,
    saved: Result<SavedFile>,
    filename: String,
    type: String,
) {
    // A failed save still shares the file. Only the shown name falls back to filename.
    downloads.shareFile(
        file!!,
        displayName = saved.getOrNull()?.displayName ?: filename,
        type = type,
    )
}
