/*
 * Compose section that backs up and restores the app's data through a BackupViewModel built from
 * the app container's backup manager and bill repository. Backup runs inside the storage gate,
 * while restore goes from a document picker to a confirmation dialog and only then reaches the
 * view model. While the view model's busy text is non-null, both buttons are disabled and a
 * spinner shows that text. Each message from the view model is passed to onMessage and then
 * reported back through messageShown.
 */
package com.vallevik.billscanner.ui.archive

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.rememberStorageGate

@Composable
fun BackupSection(onMessage: (String) -> Unit) {
    val container = appContainer()
    // The initializer only runs when no BackupViewModel exists yet for the current owner, so the
    // container's dependencies are wired in once and the view model survives recomposition.
    val vm: BackupViewModel = viewModel {
        BackupViewModel(container.backupManager, container.billRepository)
    }
    val busy by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val gate = rememberStorageGate {
        vm.showMessage("Storage permission is needed to save to Downloads.")
    }

    // Holds the picked zip until the user confirms; while non-null the restore dialog is shown,
    // and a cancelled picker returns null and leaves it unchanged.
    var pendingRestore by remember { mutableStateOf<Uri?>(null) }
    val openZip = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) pendingRestore = uri }

    // Keyed on message, so each new value reruns the effect; a null message does nothing, and
    // messageShown is called only after the text has been handed to the caller.
    LaunchedEffect(message) {
        message?.let {
            onMessage(it)
            vm.messageShown()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Backup", style = MaterialTheme.typography.titleMedium)
        Text(
            "Saves all bills, items, corrections, export history and bill images as a zip in " +
                "Downloads/BillScanner/Backups. No settings and no credentials are included.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = { gate { vm.backup() } },
                enabled = busy == null,
            ) { Text("Back up now") }
            // The MIME list also accepts the legacy zip type and generic binary, which widens what
            // the picker lets the user choose.
            OutlinedButton(
                onClick = {
                    openZip.launch(
                        arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"),
                    )
                },
                enabled = busy == null,
            ) { Text("Restore…") }
            busy?.let {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Every button and the dismiss request clear pendingRestore, and confirm clears it before
    // calling restore so the dialog closes as the restore starts.
    pendingRestore?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore = null
                    vm.restore(uri)
                }, content = restoreTextLabel)
            },
            dismissButton = {
                TextButton(onClick = { pendingRestore = null }, content = cancelLabel)
            },
            title = restoreQuestion,
            text = restoreWarning,
        )
    }
}

val backupLabel: @Composable RowScope.() -> Unit = { Text("Backup") }

val restoreOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

/**
 * Title and body are plain composables for the dialog's slots, while the button labels below take
 * RowScope because TextButton content runs in a Row.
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
