package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.SavedFile
import java.io.File

/**
 * Save a finished export through [Downloads].
 */
suspend fun saveExport(downloads: Downloads, file: File?, filename: String, type: String): SavedFile =
    downloads.save(file!!, filename, type)
