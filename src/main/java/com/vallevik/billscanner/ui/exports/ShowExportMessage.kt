/*
 * Shows msg in the snackbar, suspending until it is dismissed.
 */
package com.vallevik.billscanner.ui.exports

import androidx.compose.material3.SnackbarHostState

internal suspend fun showExportMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
