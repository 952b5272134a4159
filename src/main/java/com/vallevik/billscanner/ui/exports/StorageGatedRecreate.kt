/*
 * Routes recreating an export through a caller-supplied storage gate instead of calling the view
 * model directly.
 */
package com.vallevik.billscanner.ui.exports

import com.vallevik.billscanner.data.db.ExportEntity

private class StorageGatedRecreate(private val storageGate: (() -> Unit) -> Unit, private val vm: ExportsViewModel, private val export: ExportEntity) : () -> Unit {
    /**
     * The recreate runs only if and when storageGate invokes the action it receives.
     */
    override fun invoke() = storageGate(RecreateExportAction(vm, export))
}

internal fun saveExport(storageGate: (() -> Unit) -> Unit, vm: ExportsViewModel, export: ExportEntity) =
    StorageGatedRecreate(storageGate, vm, export)()
