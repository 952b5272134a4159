package com.vallevik.billscanner.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.vallevik.billscanner.data.files.Downloads
import kotlinx.coroutines.launch

/** Message for when the device has no app that can open a spreadsheet. */
const val NO_XLSX_APP_MESSAGE =
    "No app on this phone can open .xlsx files. Install Microsoft Excel, Google Sheets or WPS Office from the Play Store, then tap Open again."

/**
 * Wraps a storage-touching action in the legacy WRITE_EXTERNAL_STORAGE check when
 * [Downloads.needsLegacyPermission] is set.
 */
@Composable
fun rememberStorageGate(onDenied: () -> Unit): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // The permission result callback runs later; a remembered array cell holds the action
    // that was pending when the request was launched.
    val pending = remember { arrayOfNulls<() -> Unit>(1) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val action = pending[0]
        // The slot is cleared before the action runs, so a later permission result cannot replay
        // an action that already ran or was refused.
        pending[0] = null
        if (granted) action?.invoke() else onDenied()
    }
    return remember(launcher) {
        { action ->
            if (!Downloads.needsLegacyPermission ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                action()
            } else {
                // There is only one slot, so a second request made before the result arrives
                // replaces the first action, which then never runs.
                pending[0] = action
                launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }
}

/** The dialog shown after a file has been saved: open it, share it, or dismiss. */
@Composable
fun SavedFileDialog(
    title: String,
    message: String,
    uri: Uri,
    fileName: String,
    mimeType: String,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val downloads = appContainer().downloads
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = {
                if (!downloads.open(uri, mimeType)) onMessage(NO_XLSX_APP_MESSAGE)
            }) { Text("Open") }
        },
        dismissButton = {
            TextButton(onClick = {
                scope.launch {
                    // The scope is cancelled when the dialog leaves composition, so a share still
                    // in progress stops with it; failures become a message instead of crashing.
                    runCatching { downloads.share(uri, fileName, mimeType) }
                        .onFailure { onMessage("Could not share: ${it.message}") }
                }
            }) { Text("Share") }
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}
