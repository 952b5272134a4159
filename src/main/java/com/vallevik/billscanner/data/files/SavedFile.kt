/*
 * Pairs a file's Uri with the name to show for it.
 */
package com.vallevik.billscanner.data.files

import android.net.Uri

data class SavedFile(
    val uri: Uri,
    val displayName: String,
)
