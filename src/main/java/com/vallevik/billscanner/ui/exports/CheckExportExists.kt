/*
 * Suspending producer step that stores whether the view model reports the export as existing.
 */
package com.vallevik.billscanner.ui.exports

import androidx.compose.runtime.ProduceStateScope

import com.vallevik.billscanner.data.db.ExportEntity

private suspend fun ProduceStateScope<Boolean>.checkExportExists(vm: ExportsViewModel, export: ExportEntity) {
    value = vm.exists(export)
}
