/*
 * Shows a swipeable pager of bill cards in which each page puts the bill's photo beside or above
 * its editable fields, with a bar of card actions at the bottom. BillPager holds the pager, the
 * snackbar and the view model's busy and message flows, and BillPagerPage picks each page's card
 * and wraps its action callback. After an action, FeedViewModel.act runs a callback that moves to
 * the next page only if the card's stage changed. CheckPanelPage finds the fixed actions, builds
 * the form fields, drafts, errors and figures verdict, all keyed on card id and updatedAt, and
 * passes them to the layout and the bottom bar. Tapping the main action first checks for errors,
 * then builds the payload and either asks for confirmation or sends it at once.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.Confirm
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.ActionFormDialog
import com.vallevik.billscanner.ui.cards.BillReadRows
import com.vallevik.billscanner.ui.cards.BillTrailRows
import com.vallevik.billscanner.ui.cards.FormField
import com.vallevik.billscanner.ui.cards.ReadByBadge
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.buildPayload
import com.vallevik.billscanner.ui.cards.formFieldsOf
import com.vallevik.billscanner.ui.cards.initialValues
import com.vallevik.billscanner.ui.cards.validate
import com.vallevik.billscanner.ui.detail.ImageRegion
import com.vallevik.billscanner.ui.detail.ZoomableImage
import com.vallevik.billscanner.ui.edit.FiguresTone
import com.vallevik.billscanner.ui.edit.FiguresVerdict
import com.vallevik.billscanner.ui.edit.figuresVerdict
import com.vallevik.billscanner.ui.feed.FeedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Same string as the test tag set on the read reason text in Photo, so a test can find that text
 * by this constant.
 */
const val READ_REASON_TAG = "read-reason"

/**
 * Ids that CheckPanelPage never turns into extra buttons. looks_right and correct_fields serve as
 * the main action, and export_excel gets no button on this panel.
 */
private val NOT_A_CHECK_PANEL_BUTTON = setOf("correct_fields", "looks_right", "export_excel")

// Image state held while the page image is still being looked up.
internal object PhotoLoading

/**
 * Uses the title "Bill" and draws each page with CheckPanelPage. BillPager clamps startIndex and
 * closes the panel on an empty list.
 */
@Composable
fun CheckPanelScreen(cards: List<Card>, startIndex: Int, vm: FeedViewModel, onClose: () -> Unit) =
    BillPager(cards, startIndex, vm, onClose, "Bill") { card, busyActionId, onAction ->
        CheckPanelPage(card, busyActionId, onAction)
    }

/**
 * The page slot receives the card, the id of the action now busy on that card (or null) and the
 * callback that runs an action and may advance the pager.
 */
@Composable
fun BillPager(
    cards: List<Card>,
    startIndex: Int,
    vm: FeedViewModel,
    onClose: () -> Unit,
    title: String,
    page: @Composable (Card, String?, (CardAction, JsonObject?) -> Unit) -> Unit,
) {
    // This return must come before rememberPagerState, because coerceIn(0, -1) throws when the
    // list is empty. onClose is called during composition and nothing is drawn.
    if (cards.isEmpty()) { onClose(); return }
    // Examples with three cards: startIndex 7 opens page 2 and startIndex -1 opens page 0. The
    // page count lambda reads cards.size.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, cards.lastIndex)) { cards.size }
    val scope = rememberCoroutineScope()
    // Kept as a State and read in BillPagerPage through billPagerPair, so each page reads the busy
    // pair while it is composed.
    val busy = vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts on each new message. showSnackbar suspends until the snackbar is gone,
    // and only then is messageShown called. If the message changes first, the effect is cancelled
    // and messageShown is not called for the old one.
    LaunchedEffect(message) {
        message?.let { snackbar.showSnackbar(it); vm.messageShown() }
    }

    // Title example: on the third of five cards with title "Bill", the bar reads "Bill 3 of 5".
    Scaffold(
        topBar = { BackTopBar("$title ${pagerState.currentPage + 1} of ${cards.size}", onClose) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { index ->
            BillPagerPage(cards, page, vm, scope, pagerState, onClose, busy, index)
        }
    }
}

/** Advances to the next card in the pager, or closes panel when at the end. */
private fun advance(
    scope: CoroutineScope,
    pagerState: PagerState,
    cards: List<Card>,
    onClose: () -> Unit,
) {
    // Runs in the composition's coroutine scope because animateScrollToPage suspends.
    scope.launch {
        // Worked case with five cards: on page 3 the pager scrolls to page 4, and on page 4, next
        // is 5, which is past lastIndex 4, so the panel closes.
        val next = pagerState.currentPage + 1
        if (next <= cards.lastIndex) pagerState.animateScrollToPage(next) else onClose()
    }
}

// Page builder for the bill pager: resolves the pending state for a card, remembers the
// card's action callback and advances the pager once the card's stage has changed.
@Composable
private fun PagerScope.BillPagerPage(
    list: List<Card>,
    cardSlot: @Composable (Card, String?, (CardAction, JsonObject?) -> Unit) -> Unit,
    model: FeedViewModel,
    scope: CoroutineScope,
    pager: PagerState,
    onClose: () -> Unit,
    busy: State<Pair<String, String>?>,
    page: Int
) {
    // page comes from the pager, whose page count is list.size, so it is always a valid index into
    // list.
    val card = list[page]
    // The busy pair applies only to the card whose id matches its first element; every other
    // page gets a null busy action id.
    val busyActionId = billPagerPair(busy)?.takeIf { it.first == card.id }?.second
    // Rebuilt only when one of these keys changes. The lambda captures this page's card rather
    // than the page currently on screen, so an action always applies to the card it was tapped on.
    val onAction = remember(model, card, scope, pager, list, onClose) {
        { action: CardAction, value: JsonObject? ->
            model.act(card, action, value) { advanceIfStageChanged(model, card, scope, pager, list, onClose) }
        }
    }
    // The slot gets the busy action id only when the busy pair names this card.
    cardSlot(card, busyActionId, onAction)
}

/**
 * Passed to act as its completion callback. card.stage is the stage of the card as it sits in the
 * list, and stageOf gives the model's current stage for that id.
 */
private fun advanceIfStageChanged(
    model: FeedViewModel,
    card: Card,
    scope: CoroutineScope,
    pager: PagerState,
    bills: List<Card>,
    onClose: () -> Unit,
) {
    // Only move on when the action actually moved the card to another stage.
    if (model.stageOf(card.id) != card.stage) advance(scope, pager, bills, onClose)
}

/**
 * Draws one bill card: photo, fields, figures banner, line items and the action bar. busyActionId
 * non-null means an action on this card is running.
 */
@Composable
fun CheckPanelPage(
    card: Card,
    busyActionId: String?,
    onAct: (CardAction, JsonObject?) -> Unit,
) {
    // Used inside produceState to turn the page URL into an image model.
    val container = appContainer()
    // Any running action on this card disables every button and every field editor on the page.
    val busy = busyActionId != null
    // The panel's fixed actions, matched by id; `correct_fields` stands in when there is
    // no `looks_right`.
    val lookRight = card.actions.firstOrNull { it.id == "looks_right" }
        ?: card.actions.firstOrNull { it.id == "correct_fields" }
    // delete and rescan are looked up by id. When one is missing, the bottom bar shows no button
    // for it.
    val delete = card.actions.firstOrNull { it.id == "delete" }
    val rescan = card.actions.firstOrNull { it.id == "rescan" }
    // Every other action gets a button, except the fixed ones and NOT_A_CHECK_PANEL_BUTTON.
    val secondary = card.actions.filter {
        // Fixed actions are left out by equality. Example: actions looks_right, delete, split and
        // export_excel leave only split. When both looks_right and correct_fields exist, the id
        // set still keeps correct_fields out.
        it != lookRight && it != delete && it != rescan && it.id !in NOT_A_CHECK_PANEL_BUTTON
    }
    // Keyed on id + updatedAt so the body, column template and form rebuild from the latest card.
    val body = remember(card.id, card.updatedAt) { card.bodyOrNull(BillSummaryBody.serializer()) }
    // Column template for the item lines.
    val itemColumns = remember(card.id, card.updatedAt) { itemColumnTemplate(lookRight?.inputSchema, card) }
    // Rebuilt from the schema for every new card version, so in-place changes to the list last
    // only until updatedAt changes.
    val fields = remember(card.id, card.updatedAt) {
        val built = formFieldsOf(lookRight?.inputSchema, card)
        // Overlay the body's per-field confidence and warnings on fields outside an array group.
        val enriched = if (body == null) built else built.map { f ->
            if (f.arrayGroup != null) {
                f
            } else {
                // The body's confidence wins only when it has an entry for the field. The warning
                // is always replaced, so with no entry in fieldWarnings the field ends up with a
                // null warning even if it had one before.
                val conf = body.fieldConfidence[f.name] ?: f.confidence
                f.copy(confidence = conf, warning = body.fieldWarnings[f.name])
            }
        }
        // A snapshot list, so changes made by the lines editor recompose everything that reads it.
        mutableStateListOf<FormField>().apply { addAll(enriched) }
    }
    // The values the form started from. The dirty check in cross compares the drafts against
    // these.
    val baseline = remember(card.id, card.updatedAt) { initialValues(fields) }

    // Live field drafts, seeded from the baseline.
    val values = remember(card.id, card.updatedAt) {
        // Keyed on updatedAt, so a newer version of the card replaces any drafts not yet sent with
        // the new baseline.
        mutableStateMapOf<String, String>().apply { putAll(baseline) }
    }

    // Keyed only on card.id, so errors stay shown across an update of the same card but are hidden
    // again for another card.
    val showErrors = remember(card.id) { mutableStateOf(false) }

    // Worked out on every composition, but FieldsColumn gets them only after a tap on the main
    // action has turned showErrors on.
    val errors = validate(fields, values)

    // values.toMap() makes a fresh copy each time, so any edit to a draft changes the key and the
    // verdict is worked out again.
    val cross = remember(card.id, card.updatedAt, values.toMap()) {
        // A key missing from the baseline counts as "". Example: baseline total "12.50" and draft
        // "12.5" make dirty true, even though the amounts are equal.
        val dirty = values.any { entry -> (baseline[entry.key] ?: "") != entry.value }
        figuresVerdict(card, dirty)
    }

    // Which image to show: the main action's sourceImageUrl first, then the first link that
    // isImage(), then the first link of any kind, and null if there are none.
    val sourceImage = lookRight?.sourceImageUrl
        ?: card.sourceLinks.firstOrNull { it.isImage() }?.url
        ?: card.sourceLinks.firstOrNull()?.url

    // Starts as PhotoLoading and starts again whenever sourceImage changes. A null URL gives null,
    // and a lookup that throws is caught by runCatching and also gives null. Photo uses sourceUrl
    // to tell these two cases apart.
    val imageModel = produceState<Any?>(initialValue = PhotoLoading, key1 = sourceImage) {
        value = sourceImage?.let { remote ->
            runCatching { container.aoa.current().imageModel(remote) }.getOrNull()
        }
    }

    // The photo region to zoom to. FieldsColumn sets it when a field asks to focus its region, and
    // it resets for another card.
    val zoomTarget = remember(card.id) { mutableStateOf<ImageRegion?>(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        // Body fills the space above the bottom bar.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // busy is passed on as readOnly, so the field editors are disabled while an action
            // runs.
            checkPanelBoxContent(
                sourceImage,
                body,
                errors,
                busy,
                fields,
                values,
                cross,
                itemColumns,
                zoomTarget,
                imageModel,
                showErrors,
            )
        }

        // Payload waiting for the user's confirmation, if any.
        val confirmState = remember(card.id) { mutableStateOf<JsonObject?>(null) }

        // Keyed on errors along with the states, so after any change to the errors the lambda is
        // rebuilt and sees the current map.
        val tapLooksRight = remember(errors, showErrors, fields, values, lookRight, confirmState, onAct) {
            { onActionClick(errors, fields, values, lookRight, onAct, showErrors, confirmState) }
        }
        // The bottom bar shows the delete and rescan buttons only for non-null actions, so these
        // lambdas are reached only when an action is present. Both send an empty JSON object as
        // the payload.
        val tapDelete = remember(onAct, delete) { { onSecondary(onAct, delete) } }
        val tapRescan = remember(onAct, rescan) { { onTertiary(onAct, rescan) } }

        // Fixed bottom bar
        CheckPanelBottomBar(
            lookRight,
            delete,
            rescan,
            busy,
            tapLooksRight,
            tapDelete,
            tapRescan,
            card,
            secondary,
            onAct,
        )

        // Confirmation dialog
        confirmState.value?.let { payload ->
            if (lookRight != null) {
                // Shown only when the main action has a confirm. onActionClick parks a payload
                // only in that case.
                lookRight.confirm?.let { confirm ->
                    AlertDialog(
                        onDismissRequest = { confirmState.value = null },
                        confirmButton = {
                            TextButton(onClick = { onConfirm(onAct, lookRight, payload, confirmState) }) {
                                // The button uses the confirm's own label when it has one, and
                                // otherwise the action's label.
                                Text(confirm.confirmLabel ?: lookRight.label)
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { confirmState.value = null }) {
                                // "Cancel" is used when the confirm has no cancel label.
                                // Cancelling drops the parked payload and sends nothing.
                                Text(confirm.cancelLabel ?: "Cancel")
                            }
                        },
                        title = { Text(confirm.title) },
                        text = confirm.body?.let { copy -> { Text(copy) } },
                    )
                }
            }
        }
    }
}

private fun showingErrors(state: MutableState<Boolean>): Boolean = state.value

private fun setShowErrors(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentRegion(state: MutableState<ImageRegion?>): ImageRegion? = state.value

// Looks up the photo region the reader recorded for a field, if any.
internal fun regionOf(body: BillSummaryBody?, field: String): ImageRegion? {
    // Returns null when there is no body, no fieldRegions, or no entry for this field.
    val r = body?.fieldRegions?.get(field) ?: return null
    // Example: a region with x 10, y 20, w 100, h 40 becomes ImageRegion(10f, 20f, 100f, 40f). The
    // units are kept as given.
    return ImageRegion(r.x.toFloat(), r.y.toFloat(), r.w.toFloat(), r.h.toFloat())
}

// Wide screens place the photo beside the fields; narrow ones stack it above them.
@Composable
private fun BoxWithConstraintsScope.checkPanelBoxContent(
    sourceUrl: String?,
    body: BillSummaryBody?,
    errors: Map<String, String>,
    readOnly: Boolean,
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    verdict: FiguresVerdict?,
    lineTemplate: List<FormField>,
    region: MutableState<ImageRegion?>,
    photo: State<Any?>,
    showErrors: MutableState<Boolean>,
) {
    // Example: a box 600dp wide or wider gets the photo and fields side by side in equal halves. A
    // 411dp box stacks them, with 42% of the height for the photo and 58% for the fields.
    if (maxWidth >= 600.dp) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Photo(
                currentValue(photo),
                sourceUrl,
                Modifier.weight(1f).fillMaxHeight(),
                currentRegion(region),
                body?.readBy,
                showReason = true,
            )
            VerticalDivider(Modifier.fillMaxHeight())
            // Errors reach the fields only after a failed tap has turned showErrors on. Until then
            // an empty map is passed.
            FieldsColumn(
                fields,
                values,
                errors.takeIf { showingErrors(showErrors) } ?: emptyMap(),
                verdict,
                lineTemplate,
                trail = body?.trail,
                enabled = !readOnly,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                regionOf = { regionOf(body, it) },
                onFocusRegion = { r ->
                    setRegion(region, r)
                },
            )
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weights 0.42 and 0.58 add up to 1, so the photo and the fields share all the
            // height of the stack.
            Photo(
                currentValue(photo),
                sourceUrl,
                Modifier.fillMaxWidth().weight(0.42f),
                currentRegion(region),
                body?.readBy,
                showReason = true,
            )
            HorizontalDivider()
            FieldsColumn(
                fields,
                values,
                errors.takeIf { showingErrors(showErrors) } ?: emptyMap(),
                verdict,
                lineTemplate,
                trail = body?.trail,
                enabled = !readOnly,
                modifier = Modifier.fillMaxWidth().weight(0.58f),
                regionOf = { regionOf(body, it) },
                onFocusRegion = { r ->
                    setRegion(region, r)
                },
            )
        }
    }
}

private fun pendingPayload(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun onActionClick(
    errors: Map<String, String>,
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    action: CardAction?,
    onAction: (CardAction, JsonObject?) -> Unit,
    showErrors: MutableState<Boolean>,
    confirm: MutableState<JsonObject?>,
) {
    // When there are errors, the first tap only makes them visible. No payload is built and
    // nothing is sent.
    if (errors.isNotEmpty()) {
        setShowErrors(showErrors, true)
        return
    }

    // The payload is built only once validation passes, from the fields and their current
    // values.
    val body = buildPayload(fields, values)
    // With a confirm, the payload is parked in the confirm state and CheckPanelPage's dialog sends
    // it later. Without one, it goes straight to onAction.
    if (action?.confirm != null) {
        setPayload(confirm, body)
    } else {
        // The confirm button that calls this is shown only when the main action is non-null.
        onAction(action!!, body)
    }
}

private fun onSecondary(onAction: (CardAction, JsonObject?) -> Unit, action: CardAction?) {
    onAction(action!!, JsonObject(emptyMap()))
}

private fun onTertiary(onAction: (CardAction, JsonObject?) -> Unit, action: CardAction?) {
    onAction(action!!, JsonObject(emptyMap()))
}

private fun onConfirm(
    onAction: (CardAction, JsonObject?) -> Unit,
    action: CardAction,
    body: JsonObject,
    confirm: MutableState<JsonObject?>,
) {
    // Clearing first closes the dialog before the action is sent.
    setPayload(confirm, null)
    onAction(action, body)
}

// Shows the page image, or a fallback message when there is none, with the read-by badge
// and, when asked for, the read reason in the top end corner.
@Composable
fun Photo(
    image: Any?,
    sourceUrl: String?,
    modifier: Modifier = Modifier,
    focusRegion: ImageRegion? = null,
    readBy: BillSummaryBody.ReadBy? = null,
    showReason: Boolean = false,
) {
    // The panel_photo tag lets tests find the photo box in every state: loading, loaded or showing
    // a message.
    Box(modifier.testTag("panel_photo"), contentAlignment = Alignment.Center) {
        // An identity check, because PhotoLoading is a single object and any other non-null value
        // is an image model ready to draw.
        if (image != null && image !== PhotoLoading) {
            ZoomableImage(image, "The bill", Modifier.fillMaxSize(), focusRegion)
        } else {
            // PhotoLoading means the page is still loading. A null sourceUrl means the card has no
            // page. A non-null url with a null image means fetching the page failed.
            val text = when {
                image === PhotoLoading -> "Loading the page…"
                sourceUrl == null -> "This card carries no page to show."
                else -> "The page could not be fetched."
            }
            Text(
                text,
                Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }

        // This overlay sits in the top end corner over the image or the message and takes at most
        // 75% of the width, so a long reason wraps there.
        Column(
            Modifier.align(Alignment.TopEnd).padding(8.dp).fillMaxWidth(fraction = 0.75f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            ReadByBadge(readBy)
            // The reason is shown only when showReason is set and the text is not blank. For
            // example, "  " shows nothing.
            val shown = readBy?.reasonText?.takeIf { showReason && it.isNotBlank() }
            if (shown != null) {
                Surface(
                    modifier = Modifier.padding(top = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                ) {
                    Text(
                        shown,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("read-reason"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

// The FieldsColumn composable lays out the figures banner, the bill's visible
// fields, the lines editor and the trail rows in one scrolling column.
@Composable
private fun FieldsColumn(
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    errors: Map<String, String>,
    figures: FiguresVerdict?,
    lineTemplate: List<FormField>,
    enabled: Boolean,
    regionOf: (String) -> ImageRegion?,
    onFocusRegion: (ImageRegion) -> Unit,
    modifier: Modifier = Modifier,
    trail: BillSummaryBody.Trail? = null,
) {
    // Line-item fields and hidden fields are left out of the plain field list.
    val visible = fields.filter { it.arrayGroup != "items" && !it.hidden }
    // The figures banner sits above the list and does not scroll with it.
    Column(modifier = modifier) {
        // Figures banner, tinted by the verdict's tone.
        figures?.let { v ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = when (v.tone) {
                    // OK, PROBLEM and STALE each map to their own container colour, and every tone
                    // has a branch.
                    FiguresTone.OK -> MaterialTheme.colorScheme.secondaryContainer
                    FiguresTone.PROBLEM -> MaterialTheme.colorScheme.errorContainer
                    FiguresTone.STALE -> MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Text(
                    text = v.message,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
        // Fills the height left below the banner and scrolls on its own.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Trail rows: where the bill came from, at the top of the list.
            if (trail != null) {
                // The same trail also drives the read rows at the end, so both appear or neither
                // does.
                item(key = "bill-trail") { BillTrailRows(trail) }
            }
            // Keys must be unique, since a LazyColumn throws on duplicate keys, so no two visible
            // fields may share a key, and none may equal "bill-trail" or "bill-reads".
            // The row content is FieldsColumnItem: the field's warning, its editor and the focus
            // button for its region on the page image.
            val row = FieldsColumnItem(visible, values, errors, enabled, regionOf, onFocusRegion)
            // The item count comes from visible, so index i points into the filtered list, not
            // into fields.
            items(visible.size, key = FieldsKeyAt({ it.key }, visible), contentType = FieldsContentTypeAt(FieldsNullKey, visible)) { i ->
                with(row) { invoke(i) }
            }

            // Line items, edited in place by the lines editor.
            if (lineTemplate.isNotEmpty()) {
                // These items have no keys, so they are placed by position after the field items.
                item { HorizontalDivider() }
                // Gets the whole fields list, not visible, because line-item fields were filtered
                // out of visible.
                item { LinesSection(fields, values, lineTemplate, enabled) }
            }

            // Read rows: the panel's last rows, below the lines editor.
            if (trail != null) {
                // With a trail, this is the last item in the list, below the line items when there
                // are any.
                item(key = "bill-reads") { BillReadRows(trail) }
            }
        }
    }
}

/**
 * Bottom action bar of the check panel, with the delete confirmation, the action form
 * and the confirmation that follows a submitted form.
 */
@Composable
private fun CheckPanelBottomBar(
    confirmAction: CardAction?,
    deleteAction: CardAction?,
    rescanAction: CardAction?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDelete: () -> Unit,
    onReadAgain: () -> Unit,
    card: Card? = null,
    otherActions: List<CardAction> = emptyList(),
    onAct: (CardAction, JsonObject?) -> Unit = { _, _ -> },
) {
    // Set when delete has a confirm. The delete dialog below is shown while this is true.
    var confirmDelete by remember { mutableStateOf(false) }
    // Form and pending confirmation are reset whenever the focused card changes.
    var pendingForm by remember(card?.id) { mutableStateOf<CardAction?>(null) }
    // Holds a submitted form's action and payload until the user confirms or dismisses.
    var pendingAfterConfirm by remember(card?.id) { mutableStateOf<Pair<CardAction, JsonObject>?>(null) }

    Surface(
        tonalElevation = 3.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Buttons are laid out in this order: read again, delete, other actions, and the main
            // action last.
            rescanAction?.let { a ->
                OutlinedButton(onClick = onReadAgain, enabled = !busy) { Text(a.label ?: "Read again") }
            }
            // With a confirm, delete opens the dialog below. Without one, onDelete runs at once.
            deleteAction?.let { a ->
                OutlinedButton(
                    onClick = { if (a.confirm != null) confirmDelete = true else onDelete() },
                    enabled = !busy,
                ) { Text(a.label ?: "Delete") }
            }
            // Other actions show only when a card is given, because their form dialog needs the
            // card.
            if (card != null) {
                // Each button opens ActionFormDialog instead of acting at once. With no label the
                // button text is empty.
                otherActions.forEach { a ->
                    TextButton(onClick = { pendingForm = a }, enabled = !busy) { Text(a.label ?: "") }
                }
            }
            confirmAction?.let { a ->
                Button(onClick = onConfirm, enabled = !busy) { Text(a.label ?: "Confirm") }
            }
        }
    }

    // The delete dialog needs both the open flag and a confirm on the delete action.
    if (confirmDelete && deleteAction?.confirm != null) {
        val deleteConfirm = deleteAction.confirm
        // Confirming closes the dialog before onDelete runs. Dismissing only closes it.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text(deleteConfirm.confirmLabel ?: deleteAction.label ?: "OK") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(deleteConfirm.cancelLabel ?: "Cancel") }
            },
            title = { Text(deleteConfirm.title) },
            text = deleteConfirm.body?.let { { Text(it) } },
        )
    }
    // The form dialog is shown only while a card is set. Dismissing it clears the form without
    // acting.
    pendingForm?.let { fa ->
        card?.let { focused ->
            ActionFormDialog(
                card = focused, action = fa,
                onDismiss = { pendingForm = null },
                onSubmit = { payload ->
                    pendingForm = null
                    // Actions with a confirmation are asked once more before they reach the host.
                    if (fa.confirm != null) pendingAfterConfirm = fa to payload
                    else onAct(fa, payload)
                },
            )
        }
    }
    // A second dialog that shows the form action's confirm text before the payload is sent.
    pendingAfterConfirm?.let { (fa, payload) ->
        val c = fa.confirm
        if (c != null) {
            // Confirming clears the pending pair and then sends the parked payload. Dismissing
            // drops the pair.
            AlertDialog(
                onDismissRequest = { pendingAfterConfirm = null },
                confirmButton = {
                    TextButton(onClick = { pendingAfterConfirm = null; onAct(fa, payload) }) {
                        Text(c.confirmLabel ?: fa.label ?: "Confirm")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingAfterConfirm = null }) { Text(c.cancelLabel ?: "Cancel") }
                },
                title = { Text(c.title) },
                text = c.body?.let { { Text(it) } },
            )
        }
    }
}

private fun onConfirmDismissed(onDismiss: () -> Unit, confirmOpen: MutableState<Boolean>) {
    setConfirmOpen(confirmOpen, false)
    onDismiss()
}

@Composable
private fun CancelButton(confirmOpen: MutableState<Boolean>, confirm: Confirm) {
    TextButton(onClick = { setConfirmOpen(confirmOpen, false) }) {
        Text(confirm.cancelLabel ?: "Cancel")
    }
}

private fun onCardActionClicked(
    action: CardAction,
    onCardAction: (CardAction, JsonObject) -> Unit,
    pendingAction: MutableState<CardAction?>,
    pendingConfirm: MutableState<Pair<CardAction, JsonObject>?>,
    payload: JsonObject,
) {
    setPendingAction(pendingAction, null)
    if (action.confirm != null) {
        setPendingConfirm(pendingConfirm, action to payload)
    } else {
        onCardAction(action, payload)
    }
}

@Composable
private fun ConfirmButton(
    onCardAction: (CardAction, JsonObject) -> Unit,
    pendingConfirm: MutableState<Pair<CardAction, JsonObject>?>,
    action: CardAction,
    payload: JsonObject,
    confirm: Confirm,
) {
    TextButton(onClick = { onConfirmClicked(onCardAction, action, payload, pendingConfirm) }) { Text(confirm.confirmLabel ?: action.label) }
}

private fun onConfirmClicked(
    onCardAction: (CardAction, JsonObject) -> Unit,
    action: CardAction,
    payload: JsonObject,
    pendingConfirm: MutableState<Pair<CardAction, JsonObject>?>,
) {
    setPendingConfirm(pendingConfirm, null)
    onCardAction(action, payload)
}

/**
 * Reads the busy pair of card id and action id. It is null when no action is running.
 */
private fun billPagerPair(pair: State<Pair<String, String>?>) = pair.value
private fun billPagerText(text: State<String>) = text.value

/**
 * Null closes the main action's confirmation dialog. A payload opens it.
 */
private fun setPayload(state: MutableState<JsonObject?>, payload: JsonObject?) { state.value = payload }

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Used for the image state, which is PhotoLoading, null or an image model.
 */
private fun currentValue(state: State<out Any?>) = state.value

/**
 * Setting a region zooms the photo to it, and the region stays until a field asks for another one.
 */
private fun setRegion(state: MutableState<ImageRegion?>, value: ImageRegion?) { state.value = value }

private fun setPendingAction(state: MutableState<CardAction?>, value: CardAction?) { state.value = value }

private fun setPendingConfirm(state: MutableState<Pair<CardAction, JsonObject>?>, value: Pair<CardAction, JsonObject>?) { state.value = value }
