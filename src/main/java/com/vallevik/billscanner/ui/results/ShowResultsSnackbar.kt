/*
 * Shows msg in the given snackbar host and suspends until it is dismissed.
 */
package com.vallevik.billscanner.ui.results

import androidx.compose.material3.SnackbarHostState

internal suspend fun showResultsSnackbar(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
