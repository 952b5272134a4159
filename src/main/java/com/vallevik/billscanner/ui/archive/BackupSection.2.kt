package com.vallevik.billscanner.ui.archive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the Material3 button content slot, so these labels can be passed
 * directly as button content.
 */
val backupLabel: @Composable RowScope.() -> Unit = { Text("Backup") }

val restoreOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

/**
 * Without a receiver, this fits plain composable slots such as a dialog's title or text.
 */
val restoreQuestion: @Composable () -> Unit = { Text("Restore from backup?") }

val restoreWarning: @Composable () -> Unit = {
    Text(
        "All bills, items, corrections and exports on this phone are replaced " +
            "by the backup's contents. Settings, sign-in and anything already " +
            "sent to the server are untouched.",
    )
}

val restoreTextLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
