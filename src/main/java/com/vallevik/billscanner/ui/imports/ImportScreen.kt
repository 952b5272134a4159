/*
 * Lets the user import bill PDFs and follow each one through the status in its card body until its
 * pages are grouped into bills and sent to be read. ImportScreen collects the view model's flows,
 * opens the system picker for PDFs and passes the chosen URIs to the view model. ImportCardView
 * draws one card from its decoded body's status. For a "ready" card, GroupingEditor keeps its own
 * page groups and selection and returns the final groups through readPages. One-shot events, the
 * snackbar message and the session-open request, are acknowledged back to the view model once they
 * have been handled.
 */
package com.vallevik.billscanner.ui.imports

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.ImportBody
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.cardShape
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The import surface. PDFs are chosen with the system document picker (scoped to
 * PDFs) and handed to the model; each imported PDF shows as one card, rendered on
 * its own from its ``status``.
 */
@Composable
fun ImportScreen(
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit,
    vm: ImportViewModel = appContainer().let { container ->
        viewModel {
            // The factory runs only when no view model exists yet for this owner; the lambda reads
            // the current company each time it is called, so it yields the company selected at
            // that moment, or null when none is.
            ImportViewModel(container.aoa, container.scanSession) {
                container.aoa.session.company.value?.id
            }
        }
    },
) {
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED, and the delegated
    // values recompose this screen when they change.
    val sending by vm.sending.collectAsStateWithLifecycle()
    val imports by vm.imports.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val openSession by vm.openSession.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message: a new message cancels this effect while it is still showing the old
    // snackbar, and the new run shows the new text.
    LaunchedEffect(message) {
        // A null message means nothing is pending, and nothing is acknowledged.
        val text = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(
            message = text,
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
        // Reached only after showSnackbar returns, when the snackbar is dismissed or times out. If
        // the effect is cancelled first, the earlier message is never acknowledged here.
        vm.messageShown()
    }

    // Navigate once per open request, then mark it handled.
    LaunchedEffect(openSession) {
        // A null value means no open request is pending.
        openSession?.let { sessionId ->
            onOpenSession(sessionId)
            vm.openSessionShown()
        }
    }

    // The contract hands back an empty list when the picker is cancelled, and that list is still
    // passed to importUris.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        vm.importUris(context.contentResolver, context.cacheDir, uris)
    }

    // The floating button limits the picker to the application/pdf MIME type, and several files
    // can be chosen at once.
    Scaffold(
        topBar = { BackTopBar(title = "Import a PDF", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = { pickLauncher.launch(arrayOf("application/pdf")) }) {
                Icon(Icons.Filled.UploadFile, contentDescription = "Choose a bill PDFs")
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A local copy lets the compiler smart-cast the delegated state to non-null String for
            // the Text below.
            val phase = sending
            if (phase != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text(
                        text = phase,
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The empty-state hint is hidden while a send phase is showing, so only the progress
            // row appears then.
            if (imports.isEmpty()) {
                if (phase == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Choose a PDF of bills to import.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Keying items by card id keeps each card's remembered state, such as the
                    // discard dialog and the grouping edits, attached to that card when the list
                    // changes.
                    items(imports, key = { it.id }) { card ->
                        ImportCardView(
                            card = card,
                            busy = busy,
                            onReadPages = { groups -> vm.readPages(card, groups) },
                            onDiscard = { vm.discard(card) },
                        )
                    }
                }
            }
        }
    }
}

/** One imported PDF, rendered from its live ``status``. */
@Composable
private fun ImportCardView(
    card: Card,
    busy: Boolean,
    onReadPages: (List<List<Int>>) -> Unit,
    onDiscard: () -> Unit,
) {
    // With a null body, the title falls back to the card's title, statusLine gives "Working on
    // it", and the status branch below draws nothing.
    val body = card.bodyOrNull(ImportBody.serializer())
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = body?.filename ?: card.title,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = statusLine(body),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A matched status string implies body is non-null, so each branch uses body directly.
            // Statuses not listed here draw nothing extra.
            when (body?.status) {
                "checking" -> {
                    val progress = body.progress
                    // Guards against dividing by zero. For example, 3 rendered of 12 gives 0.25,
                    // and an "of" of 0 shows an empty bar.
                    val fraction = if (progress.of > 0) progress.rendered.toFloat() / progress.of else 0f
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                }
                "ready" -> {
                    // Without a read_pages action, the editor has no page cap and is enabled
                    // whenever the screen is not busy.
                    val readAction = card.actions.find { it.id == "read_pages" }
                    GroupingEditor(
                        pages = body.pages,
                        pageImages = body.pageImages,
                        initialGroups = body.groups,
                        maxGroupSize = maxGroupSize(readAction?.inputSchema),
                        enabled = !busy && (readAction == null || !readAction.disabled),
                        // Only a disabled action's reason is shown.
                        disabledReason = readAction?.disabledReason?.takeIf { readAction.disabled },
                        onSubmit = onReadPages,
                    )
                }
                "reading" -> Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.height(16.dp), strokeWidth = 2.dp)
                    Text(
                        text = "Reading these bills…",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                "done" -> Text(
                    text = doneLine(body),
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                "refused" -> Text(
                    text = body.message ?: "This PDF could not be used.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                "discarded" -> Text(
                    text = "Discarded.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> Unit
            }
            // Discard is offered only when the card carries the action.
            if (card.actions.any { it.id == "discard" }) {
                // Keyed on the card id so the dialog's open flag resets if this slot starts
                // drawing a different card.
                var confirming by remember(card.id) { mutableStateOf(false) }
                TextButton(
                    onClick = { confirming = true },
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !busy,
                ) {
                    Text("Discard this PDF")
                }
                // Dismissing the dialog and pressing Cancel both only close it. Only Discard calls
                // onDiscard, and it closes the dialog first.
                if (confirming) {
                    AlertDialog(
                        onDismissRequest = { confirming = false },
                        title = { Text("Discard the file?") },
                        text = {
                            Text(
                                "The uploaded PDF is deleted and this import is " +
                                    "withdrawn. Bills already read from it keep their data.",
                            )
                        },
                        confirmButton = {
                            TextButton(onClick = { confirming = false; onDiscard() }) {
                                Text("Discard")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { confirming = false }) { Text("Cancel") }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Without a bill count, the generic line is returned. Duplicates are mentioned only when there is
 * at least one; for example, 3 bills and 1 duplicate give "Done — 3 bill(s) queued to be read, 1
 * already held."
 */
private fun doneLine(body: ImportBody): String {
    val bills = body.bills ?: return "Done — see the run's summary."
    val duplicates = body.duplicates
    return if (duplicates != null && duplicates > 0) {
        "Done — $bills bill(s) queued to be read, $duplicates already held."
    } else {
        "Done — $bills bill(s) queued to be read."
    }
}

/**
 * Maps the body's status to the short line under the title. A null body or an unknown status gives
 * "Working on it". For example, a "checking" body with 2 rendered of 5 reads "Checking · 2 of 5".
 */
private fun statusLine(body: ImportBody?): String = when (body?.status) {
    "checking" -> "Checking · ${body.progress.rendered} of ${body.progress.of}"
    "ready" -> "${body.pages} page(s) — choose how they group into bills"
    "reading" -> "Reading"
    "done" -> "Read"
    "discarded" -> "Discarded"
    "refused" -> "Could not be used"
    else -> "Working on it"
}

/**
 * The cap on pages in one bill, read from the action's input schema at
 * ``properties.groups.items.maxItems``; null when the schema does not state one.
 */
fun maxGroupSize(schema: JsonObject?): Int? =
    (((schema?.get("properties") as? JsonObject)?.get("groups") as? JsonObject)
        ?.get("items") as? JsonObject)
        ?.get("maxItems")
        ?.let { it as? JsonPrimitive }
        ?.intOrNull

/**
 * A page grid where bills are built by selection: tap a page to toggle it, and
 * "these pages are one bill" collapses the selection into a single group.
 */
@Composable
fun GroupingEditor(
    pages: Int,
    pageImages: List<ImportBody.PageImage>,
    initialGroups: List<List<Int>>?,
    maxGroupSize: Int?,
    enabled: Boolean,
    disabledReason: String? = null,
    onSubmit: (List<List<Int>>) -> Unit,
) {
    // The container resolves each page image's URL through aoa.storagePath inside the grid.
    val container = appContainer()
    // Each page is its own bill unless non-empty initial groups are given.
    var groups by remember(pages, initialGroups) {
        // Keyed on pages and initialGroups, so new initial groups from an updated body replace any
        // local edits. With 3 pages and no groups given, this starts as [[1], [2], [3]].
        mutableStateOf(
            initialGroups?.takeIf { it.isNotEmpty() } ?: (1..pages).map { listOf(it) },
        )
    }
    // The selection is reset only when the page count changes, not when the groups are replaced.
    var selected by remember(pages) { mutableStateOf(setOf<Int>()) }

    // Index of the group holding the page, or -1.
    fun groupOf(page: Int): Int = groups.indexOfFirst { page in it }

    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The grid has 4 columns and is allowed 100dp for each of pages / 4 + 1 rows, capped at
        // 400dp; for example, 6 pages give 2 rows and 200dp, and 20 pages scroll within 400dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().height((100 * (pages / 4 + 1)).dp.coerceAtMost(400.dp)),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no page images, one placeholder is built for each page number so that every
            // page can still be selected and grouped. Items are keyed by page number.
            items(pageImages.ifEmpty { (1..pages).map { ImportBody.PageImage(it, "") } }, key = { it.page }) { image ->
                val page = image.page
                // A null path from storagePath means no image is drawn; the tile then shows only
                // its number and badge.
                val imageUrl = container.aoa.storagePath(image.imageUrl)
                // -1 means no group holds this page.
                val group = groupOf(page)
                // The border marks the state: selected pages get a 2dp primary border, grouped
                // pages a tertiary one, and a page that no group holds gets the outline color.
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(0.75f)
                        .border(
                            width = if (page in selected) 2.dp else 1.dp,
                            color = when {
                                page in selected -> MaterialTheme.colorScheme.primary
                                group >= 0 -> MaterialTheme.colorScheme.tertiary
                                else -> MaterialTheme.colorScheme.outline
                            },
                            shape = RoundedCornerShape(4.dp),
                        )
                        .clickable(enabled = enabled) {
                            // Toggles the page in or out of the selection. Taps are ignored while
                            // the editor is disabled, so the selection cannot change then.
                            selected = if (page in selected) selected - page else selected + page
                        }
                        .semantics { if (page in selected) stateDescription = "Selected" },
                    contentAlignment = Alignment.TopEnd,
                ) {
                    if (imageUrl != null) {
                        RemoteAttachmentImage(
                            url = imageUrl,
                            label = "Page $page",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            showLabelUnderneath = false,
                        )
                    }
                    Text(
                        text = page.toString(),
                        modifier = Modifier.padding(2.dp).background(
                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
                            shape = RoundedCornerShape(2.dp),
                        ).padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The group badge hides while the page is selected.
                    if (group >= 0 && page !in selected) {
                        // The badge gets the group's index in the list, and the 14dp offset sets
                        // it below the page number in the top-end corner.
                        LetterBadge(groupIndex = group, modifier = Modifier.padding(2.dp).offset(y = 14.dp))
                    }
                }
            }
        }
        // With a cap of 3, selecting 4 pages makes overLimit true, which disables the merge button
        // and changes its label.
        val selectedCount = selected.size
        val overLimit = maxGroupSize != null && selectedCount > maxGroupSize
        // The merge button appears only for two or more selected pages; with a single selected
        // page it is not shown.
        if (selected.size >= 2) {
            // Merging takes the selected pages out of their existing groups and drops any group
            // left empty, so unselected pages keep their groups. For example, from [[1, 2], [3]],
            // merging pages 2 and 3 gives [[1], [2, 3]].
            OutlinedButton(
                onClick = {
                    val addition = selected.sorted()
                    // Selected pages leave their existing groups; groups left empty are dropped.
                    groups = groups.map { group -> group.filter { it !in selected } }
                        .filter { it.isNotEmpty() } + listOf(addition)
                    selected = emptySet()
                },
                modifier = Modifier.padding(top = 8.dp),
                enabled = enabled && !overLimit,
            ) {
                // While the selection is over the cap, the label states the cap instead of the
                // page count, which explains why the button is disabled.
                Text(
                    if (overLimit) {
                        "Too many pages for one bill (max $maxGroupSize)"
                    } else {
                        "These $selectedCount pages are one bill"
                    },
                )
            }
        }
        // Submits the local groups in their current order. Untouched groups keep their places and
        // each merged group is appended last, with its pages in ascending order.
        Button(
            onClick = { onSubmit(groups) },
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
            enabled = enabled,
        ) {
            // The count follows the local edits; for example, 5 single pages with two of them
            // merged read "Read these 4 bill(s)".
            Text("Read these ${groups.size} bill(s)")
        }
        // Explain why the read action is disabled, when a reason is given.
        if (!disabledReason.isNullOrBlank()) {
            // isNullOrBlank lets the compiler treat disabledReason as non-null String here.
            Text(
                text = disabledReason,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
