/*
 * Wraps sharing in a fire-and-forget action: invoking it launches the suspending share in the
 * given scope and returns at once, so cancelling that scope also cancels the share.
 */
package com.vallevik.billscanner.ui.exports

import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.data.db.ExportEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LaunchShareExport(private val scope: CoroutineScope, private val container: AppContainer, private val export: ExportEntity, private val vm: ExportsViewModel) : () -> Unit {
    override fun invoke() {
        // With three arguments this resolves to the suspending shareExport overload, not this
        // launcher.
        scope.launch { shareExport(container, export, vm) }
    }
}

internal fun shareExport(scope: CoroutineScope, container: AppContainer, export: ExportEntity, vm: ExportsViewModel) =
    LaunchShareExport(scope, container, export, vm)()
