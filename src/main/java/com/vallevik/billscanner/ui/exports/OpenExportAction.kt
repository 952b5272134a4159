/*
 * Opens an export's stored URI in an external viewer with the spreadsheet MIME type, falling back
 * to a view-model message when downloads.open reports failure.
 */
package com.vallevik.billscanner.ui.exports

import android.net.Uri

import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.ui.NO_XLSX_APP_MESSAGE
import com.vallevik.billscanner.data.db.ExportEntity

private class OpenExportAction(private val container: AppContainer, private val export: ExportEntity, private val vm: ExportsViewModel) : () -> Unit {
    override fun invoke() {
        // A false return is the only case that shows NO_XLSX_APP_MESSAGE; exceptions from open are
        // not caught here.
        if (!container.downloads.open(Uri.parse(export.uri), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            vm.showMessage(NO_XLSX_APP_MESSAGE)
        }
    }
}

internal fun openExport(container: AppContainer, export: ExportEntity, vm: ExportsViewModel) =
    OpenExportAction(container, export, vm)()
