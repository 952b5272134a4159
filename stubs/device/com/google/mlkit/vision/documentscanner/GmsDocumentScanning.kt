// Stand-in for the ML Kit document scanner (a Play services device service that no registry here
// serves): only the members the app calls. It scans nothing: the page it hands back is the image
// that the start or a test puts in GmsDocumentScanning.image; with none, no scanner is there.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    /** The picture the scanner "captures" next; null when the device has no scanner. */
    @JvmStatic
    var image: Uri? = null

    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner()
}

/** The options change nothing here: the one image is always the one page. */
class GmsDocumentScannerOptions private constructor() {
    class Builder {
        fun setScannerMode(mode: Int) = this
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setPageLimit(limit: Int) = this
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun build() = GmsDocumentScannerOptions()
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val RESULT_FORMAT_JPEG = 101
    }
}

class GmsDocumentScanner internal constructor() {
    /**
     * The scanner's screen as an intent sender. The intent already carries the pages, and the
     * screen's result is that same intent.
     */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val image = GmsDocumentScanning.image
            ?: return Tasks.forException(IllegalStateException("No document scanner on this device"))
        val scan = Intent(ACTION_SCAN).putParcelableArrayListExtra(EXTRA_PAGES, arrayListOf(image))
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan, flags).intentSender)
    }

    internal companion object {
        const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"
        const val EXTRA_PAGES = "pages"
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            @Suppress("DEPRECATION")
            val uris = intent?.getParcelableArrayListExtra<Uri>(GmsDocumentScanner.EXTRA_PAGES) ?: return null
            return GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
