/*
 * Shows a message in the given snackbar host, suspending until it closes.
 */
package com.vallevik.billscanner.ui.detail

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSaveMessage(snackbar: SnackbarHostState, msg: String) { snackbar.showSnackbar(msg) }
