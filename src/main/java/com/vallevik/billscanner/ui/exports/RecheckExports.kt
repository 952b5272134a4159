/*
 * Runs vm.recheck once on entering composition; the Unit key stops recompositions from restarting
 * it.
 */
package com.vallevik.billscanner.ui.exports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun recheckExports(vm: ExportsViewModel) {
    LaunchedEffect(Unit) { vm.recheck() }
}
