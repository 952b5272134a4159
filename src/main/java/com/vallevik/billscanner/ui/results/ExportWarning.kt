/*
 * Carries four counts as the pending warning held in ExportUiState.
 */
package com.vallevik.billscanner.ui.results

data class ExportWarning(val inProgress: Int, val failed: Int, val exportable: Int, val alreadyExported: Int)
