package com.vallevik.billscanner.ui.scan

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Document-scan capture in a session: a scanned or picked image is staged here
// as a session page, previewed and then submitted.
private const val MAX_PICK = 20

/**
 * [onImportPdf] leaves the session for Import, which is where a PDF arrives as
 * pages.
 *
 * [onOpenBill] is reached from the "Saved" confirmation's action and is called
 * with the bill card id that confirmation refers to.
 */
@Composable
fun ScanScreen(
    onBack: () -> Unit,
    onFinish: (sessionId: String) -> Unit,
    onImportPdf: () -> Unit = {},
    onOpenBill: (cardId: String) -> Unit = {},
) {
    val container = appContainer()
    // The factory runs once per ViewModel owner. The company id and the two loaders are passed as
    // lambdas, so they are read when the ViewModel calls them, not when it is built.
    val vm: ScanViewModel = viewModel {
        // The active AoA company is the session's scope (null while unset).
        ScanViewModel(
            container.uploads,
            container.scanSession,
            { container.aoa.session.company.value?.id },
            createSavedStateHandle(),
            companyCard = { scanCardLookup(container) },
            scanOptions = { scanOptionsLookup(container) },
        )
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val tiles by vm.sessionUploads.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // The destructive action a guarded exit would take (leave the screen, or
    // abandon the whole session run). Null = no dialog.
    var exitAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Remembered so the scanner client is built once and not on every recomposition.
    val scanner = remember {
        GmsDocumentScanning.getClient(
            GmsDocumentScannerOptions.Builder()
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                // Lets the scanner also import an image from the gallery,
                // alongside the camera.
                .setGalleryImportAllowed(true)
                .setPageLimit(1) // one page per capture
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .build(),
        )
    }
    // A value of 0 means no scanner opening is being timed.
    val openedAt = remember { mutableLongStateOf(0L) }
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (openedAt.longValue > 0) {
            val seconds = (System.currentTimeMillis() - openedAt.longValue) / 1000.0
            AppLog.i("Timing", "scanner open to page back: %.1fs".format(seconds))
            openedAt.longValue = 0L
        }

        // A cancelled or failed scan stages nothing and leaves the current state as it is.
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val scanned = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
        // A null scan result or one with no pages becomes an empty list, so onImages always
        // receives a list.
        val uris = scanned?.pages?.map { it.imageUri }.orEmpty()
        vm.onImages(uris, ImageSource.SCANNER)
    }
    // Alternative acquisition path to the document scanner:
    // PickMultipleVisualMedia opens the system photo picker and returns up to
    // MAX_PICK URIs, fed into the same pipeline.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_PICK),
    ) { uris -> vm.onImages(uris, ImageSource.PICKER) }

    // Snackbar host shared across the landing and preview states: it surfaces the
    // ViewModel's `message`. Drive it as an effect and clear the message. A
    // bill-saving message also carries an "Open bill" action that calls
    // onOpenBill with the bill card id; an ordinary message shows plainly, with
    // no action.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        // Read before the suspending call, so the action opens the bill that belongs to this
        // message even if the state changes while the snackbar is up.
        val openBillId = state.openBillCardId
        val result = snackbar.showSnackbar(
            message = message,
            actionLabel = if (openBillId != null) "Open bill" else null,
            // A dismiss affordance only on the actionable confirmation; a plain
            // message stays bare.
            withDismissAction = openBillId != null,
            duration = if (openBillId != null) SnackbarDuration.Long else SnackbarDuration.Short,
        )
        // Cleared only after showSnackbar returns (on timeout, dismiss or action). Because the
        // effect is keyed on the message, resetting it to null lets an identical later message
        // show again.
        vm.messageShown()
        if (result == SnackbarResult.ActionPerformed && openBillId != null) {
            onOpenBill(openBillId)
        }
    }

    // Leaving with images captured and not yet submitted to the session would
    // silently drop them, so ask first. Each exit point routes here.
    fun leave(action: () -> Unit) {
        // With nothing queued, the exit runs at once. Otherwise it is stored, and storing it is
        // what shows the discard dialog below.
        if (state.queue.isEmpty()) action() else exitAction = action
    }
    // Enabled only while images are queued. With an empty queue, system back takes the normal
    // navigation path with no dialog.
    BackHandler(enabled = state.queue.isNotEmpty()) { leave(onBack) }

    fun launchScanner() {
        // Without a hosting activity there is nothing to start the scanner from, so the tap is
        // ignored.
        val act = activity ?: return
        scope.launch {
            try {
                // getStartScanIntent is a Play services Task, awaited here. Any failure to get the
                // intent, or to launch it, ends up in the catch and reaches the user as a message
                // rather than a crash.
                val intentSender = scanner.getStartScanIntent(act).await()
                // Stamped only once an intent sender exists, so failed attempts are not timed.
                openedAt.longValue = System.currentTimeMillis()
                scanLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
            } catch (e: Exception) {
                vm.showMessage("Scanner unavailable: ${e.message}")
            }
        }
    }

    Scaffold(
        topBar = {
            BackTopBar(
                title = "Scan session",
                onBack = { leave(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        // The preview pane takes the remaining height: see Preview().
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Pages in this session: ${tiles.size}",
                style = MaterialTheme.typography.titleMedium,
            )
            // One compact status line when waiting/errored/duplicate-skipped pages
            // exist. A duplicate is NOT a new bill -- say so and name where it
            // already is.
            sessionStatusLine(tiles)?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Payment is part of what a bill IS, so it is chosen here, once, before
            // the scanner opens -- not after capture.
            ScanPaymentRow(
                state.paymentDefault,
                state.payment,
                vm::setPayment,
            )
            // The department and project rows appear only once scan options have loaded. Until
            // then only payment can be chosen.
            val options = state.scanOptions
            if (options != null) {
                ScanAssignmentRows(
                    options = options,
                    departmentId = state.departmentId,
                    projectId = state.projectId,
                    onDepartment = vm::setDepartment,
                    onProject = vm::setProject,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            Spacer(Modifier.height(12.dp))

            // While a page is staged, the preview takes the place of the acquisition buttons, so a
            // new capture cannot start until this one is submitted or retaken.
            val current = state.current
            if (current != null) {
                Preview(
                    image = current,
                    remaining = state.queue.size - 1,
                    onSubmit = vm::submit,
                    onRetake = {
                        when (vm.retake()) {
                            ImageSource.SCANNER -> launchScanner()
                            ImageSource.PICKER -> launchPicker(pickLauncher)
                            null -> Unit
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Button(
                        onClick = { launchScanner() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                    ) {
                        Icon(Icons.Outlined.CameraAlt, contentDescription = "Scanner")
                        Spacer(Modifier.size(8.dp))
                        Text("Scan Document (Camera/Gallery)")
                    }
                    Spacer(Modifier.height(16.dp))
                    // Secondary: import already-existing images from the device
                    // photo picker (multi-select).
                    FilledTonalButton(
                        onClick = { launchPicker(pickLauncher) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                    ) {
                        Icon(Icons.Outlined.PhotoLibrary, contentDescription = "Photos")
                        Spacer(Modifier.size(8.dp))
                        Text("Select from Photos")
                    }
                    Spacer(Modifier.height(16.dp))
                    // The PDF import leaves this screen, so it goes through the same discard check
                    // as back.
                    OutlinedButton(
                        onClick = { leave(onImportPdf) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                    ) {
                        Icon(Icons.Outlined.PictureAsPdf, contentDescription = "PDF")
                        Spacer(Modifier.size(8.dp))
                        Text("Import a PDF")
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Finish this session run and leave for Bills. Never discards queued
            // pages without asking (leave() asks).
            OutlinedButton(
                onClick = {
                    leave {
                        // The run is finished before navigating, and sessionId is then read from
                        // the ViewModel for the destination.
                        vm.finishRun()
                        onFinish(vm.sessionId)
                    }
                },
                enabled = !state.submitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Close session and view bills") }
        }
    }

    // A capture-quality warning the user can override: the confirm button hands
    // the decision to the ViewModel, Retake captures again from the same source.
    val warning = state.warning
    if (warning != null) {
        // Tapping outside or pressing back does nothing. Only the two buttons close this dialog:
        // the confirm button calls sendAnyway, and the dismiss button retakes.
        AlertDialog(
            onDismissRequest = { /* an explicit decision is required */ },
            confirmButton = {
                TextButton(onClick = vm::sendAnyway) { Text("Send anyway") }
            },
            dismissButton = {
                TextButton(onClick = {
                    when (vm.retakeWarned()) {
                        ImageSource.SCANNER -> launchScanner()
                        ImageSource.PICKER -> launchPicker(pickLauncher)
                        null -> Unit
                    }
                }) { Text("Retake") }
            },
            title = { Text("Check this capture") },
            text = {
                Column {
                    // One bullet line per reported problem, in the order the warning lists them.
                    warning.problems.forEach { Text("• $it") }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "A bad picture can still be the only copy there is, so it is your call.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }

    // The confirm-before-discard for a guarded exit (back / X / close). Lists the
    // consequence concretely: only images NOT yet submitted to the session are at
    // risk ("discard").
    exitAction?.let { exit ->
        AlertDialog(
            onDismissRequest = { exitAction = null },
            confirmButton = {
                TextButton(onClick = {
                    exitAction = null
                    vm.discardQueue()
                    exit()
                }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { exitAction = null }) { Text("Keep capturing") }
            },
            title = { Text("Discard captured images?") },
            text = {
                Text("${state.queue.size} image(s) have not been submitted and will be discarded.")
            },
        )
    }
}

@Composable
private fun Preview(
    image: PendingImage,
    remaining: Int,
    onSubmit: () -> Unit,
    onRetake: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Bounded by the parent's weight() so the preview shares -- rather than
        // escapes -- the layout. ContentScale.Fit keeps the full bill visible
        // without cropping it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = image.uri,
                contentDescription = "Bill preview",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // The count line appears only when more than the shown page is queued.
        if (remaining > 0) {
            Spacer(Modifier.height(8.dp))
            Text("$remaining more selected", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onRetake, modifier = Modifier.weight(1f)) { Text("Retake") }
            Button(onClick = onSubmit, modifier = Modifier.weight(1f)) { Text("Submit") }
        }
    }
}

/**
 * Whether anything in [uploads] needs the user to DO something: names the waiting,
 * failed and already-saved counts, or null when there is nothing to report.
 *
 * "Already saved" is grouped by where each page's bill lives, using the upload
 * row's own `alreadyInLabel`, so duplicates with different destinations are
 * reported separately.
 */
fun sessionStatusLine(uploads: List<com.vallevik.billscanner.data.db.UploadEntity>): String? {
    // QUEUED and UPLOADING both count as waiting, so a page in flight is not reported separately.
    val sending = uploads.count {
        it.status == com.vallevik.billscanner.data.db.UploadStatus.QUEUED ||
            it.status == com.vallevik.billscanner.data.db.UploadStatus.UPLOADING
    }
    val failed = uploads.count {
        it.status == com.vallevik.billscanner.data.db.UploadStatus.FAILED
    }
    val duplicates = uploads.filter {
        it.status == com.vallevik.billscanner.data.db.UploadStatus.DUPLICATE
    }
    // sortedBy on a Boolean puts false (named labels) before true (null). The sort is stable, so
    // named destinations keep their first-seen order.
    val byWhere = duplicates.groupBy { it.alreadyInLabel }.entries
        // A null label sorts after the named destinations.
        .sortedBy { it.key == null }
        .map { (label, pages) ->
            val n = pages.size
            if (label != null) "$n already in $label"
            else "$n already in Bills (sent before)"
        }
    // For example, 2 queued, 1 failed and 1 duplicate labelled "Travel" give "2 waiting to send ·
    // 1 could not be sent · 1 already in Travel". With no such pages the joined string is empty
    // and null is returned.
    return listOfNotNull(
        sending.takeIf { it > 0 }?.let { "$it waiting to send" },
        failed.takeIf { it > 0 }?.let { "$it could not be sent" },
    ).plus(byWhere).joinToString(" · ").takeIf { it.isNotEmpty() }
}

/**
 * What to tell the user about a page that is not a new bill. The upload's own
 * duplicate message is shown when present and not blank; a plain fallback is
 * used otherwise.
 */
fun duplicateMessage(upload: com.vallevik.billscanner.data.db.UploadEntity): String =
    upload.duplicateMessage?.takeIf { it.isNotBlank() }
        ?: "The server already has this page. It is the bill already in Bills, not a new one."

/**
 * Both the landing button and a picker retake open this request, limited to images, with the
 * MAX_PICK cap set on the contract.
 */
private fun launchPicker(
    pickLauncher: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<android.net.Uri>>,
) {
    pickLauncher.launch(
        androidx.activity.result.PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        ),
    )
}
