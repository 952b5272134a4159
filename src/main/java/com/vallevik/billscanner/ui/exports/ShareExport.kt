/*
 * Shares an export's file through downloads under its file name with the spreadsheet MIME type,
 * returning a Result.
 */
package com.vallevik.billscanner.ui.exports

import android.net.Uri

import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.data.db.ExportEntity

internal suspend fun shareExport(container: AppContainer, export: ExportEntity, vm: ExportsViewModel) =
    runCatching { container.downloads.share(Uri.parse(export.uri), export.fileName, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") }
        .onFailure { vm.showMessage("Could not share: ${it.message}") }
