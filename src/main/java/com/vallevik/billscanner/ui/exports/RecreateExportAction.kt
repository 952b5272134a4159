/*
 * Adapts vm.recreate for one export into a no-argument action, so it can be passed to gates.
 */
package com.vallevik.billscanner.ui.exports

import com.vallevik.billscanner.data.db.ExportEntity

internal class RecreateExportAction(private val vm: ExportsViewModel, private val export: ExportEntity) : () -> Unit {
    override fun invoke() {
        vm.recreate(export)
    }
}
