/*
 * Draws the bills feed: tab pills, a search row with a filter menu, a period row with a date-range
 * dialog, section pills, bill cards, a load-more row and a bottom bar of bulk actions. The
 * composables read what they are given and report taps through callbacks. The only state they keep
 * is local UI state, such as whether a menu is open, whether the search field has focus, the
 * picker's chosen days and the pill row's scroll. A bill card decodes its body as a bill summary
 * and maps the raw category to a BillCategory, which picks its tile and chip look. Its status
 * colour comes from statusLook. The bottom bar takes (card, action) pairs with the tick count, and
 * BarButton enables each action from that count, the busy action id and whether the action works
 * on ticked cards.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FormatPaint
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedTotal
import com.vallevik.billscanner.ui.cards.ReadByBadge
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.humanTimestamp
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonPrimitive

/** Status words with a look of their own. */
private val STATUS_WORD_LOOKS = mapOf(
    "sent to odoo" to StatusLook(BillsColors.violetContainer, BillsColors.violet, Icons.AutoMirrored.Outlined.Send, null),
)

/**
 * The width the date range picker is scaled against in DateRangeDialogBody. A dialog narrower than
 * this shrinks the picker's density by dialogWidth / PICKER_WIDTH.
 */
private val PICKER_WIDTH = 360.dp

/** The feed's own colours: an accent and its container per status. */
object BillsColors {
    /**
     * Each accent is paired with a container of the same name: the container fills a pill and the
     * accent colours its text and icon. statusLook and BarButton always take them in pairs.
     */
    val violet = Color(0xFF6A4FC8)
    val violetContainer = Color(0xFFE9E1FF)
    val red = Color(0xFFB3261E)
    val redContainer = Color(0xFFFBE2DF)
    /**
     * Used only as the border of destructive action buttons in BarButton.
     */
    val redBorder = Color(0xFFE8A29C)
    val blue = Color(0xFF1F5FAE)
    val blueContainer = Color(0xFFDCE9FB)
    val amber = Color(0xFF8A5A00)
    val amberContainer = Color(0xFFFDEBC8)
    val green = Color(0xFF1E6B3A)
    val greenContainer = Color(0xFFD7F0DE)
    val neutral = Color(0xFF4A5160)
    val neutralContainer = Color(0xFFE6E8EE)
    /**
     * CountBadge fills with badgeOnPrimary when it sits on a primary-filled background and with
     * badge everywhere else.
     */
    val badge = Color(0x1F000000)
    val badgeOnPrimary = Color(0x33FFFFFF)
}

/** Colours, and an optional icon and border, of a status pill. */
data class StatusLook(
    val container: Color,
    val content: Color,
    val icon: ImageVector? = null,
    val border: Color? = null,
)

/** The kinds of spending a bill card draws with a tile of its own. */
enum class BillCategory { GROCERIES, CONSTRUCTION, SUPPLIES, PAINTS, MEALS, FUEL, HARDWARE, TRANSPORT, OTHER }

/** A category's icon with its tile colours and its chip colours. */
data class CategoryLook(
    val icon: ImageVector,
    val tile: Color,
    val onTile: Color,
    val chip: Color,
    val onChip: Color,
)

/** The periods the period menu offers, by label. */
val PERIOD_CHIPS: List<Pair<String, PeriodSelection>> = listOf(
    "Today" to PeriodSelection.Today,
    "This week" to PeriodSelection.ThisWeek,
    "This month" to PeriodSelection.ThisMonth,
    "Last month" to PeriodSelection.LastMonth,
    "This year" to PeriodSelection.ThisYear,
    "All" to PeriodSelection.None,
)

/** True when the action works on the ticked cards. */
private fun CardAction.needsATick(): Boolean =
    selection != null || (inputSchema?.get("properties") as? JsonObject)?.containsKey(SELECTION_KEY) == true

/** The glyph of the filter button. */
@Composable
private fun filterIcon() {
    // The 12 dp padding around the 24 dp default icon makes a 48 dp glyph, the same size as the
    // filter button Surface in BillsSearchBar.
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.FilterList, contentDescription = "Filter", modifier = Modifier.padding(12.dp))
    }
}

// ── Shapes ──────────
val PillShape = RoundedCornerShape(14.dp)
/**
 * Shared by BillCard and FramedRow, so framed rows have the same corners as the cards.
 */
val BillCardShape = RoundedCornerShape(16.dp)

/** A one-dp panel border in the outline-variant colour. */
@Composable
fun panelBorder() = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)

/** A round icon button. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label lives in the Box's semantics and the Icon passes a null description, so
    // accessibility services announce one label for the whole button. The 4 dp padding comes
    // before size, so it sits outside the 40 dp circle. The clip comes before background and
    // clickable, so both the fill and the ripple are round.
    Box(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .size(40.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp))
    }
}

/** A tab's glyph, or null for tabs without one. */
fun FeedTab.icon(): ImageVector? = when (this) {
    // Only these three tabs have a glyph. Every other FeedTab gets null, so callers must draw such
    // tabs without an icon.
    FeedTab.TO_CHECK -> Icons.Filled.Description
    FeedTab.TO_APPROVE -> Icons.Outlined.Schedule
    FeedTab.APPROVED -> Icons.Filled.CheckCircle
    else -> null
}

/**
 * The tab strip — one bordered pill per tab, the selected one filled. Every
 * pill takes an equal slice of the width (weight(1f)).
 */
@Composable
fun BillsTabPills(
    tabs: List<FeedTab>,
    selected: FeedTab,
    onSelect: (FeedTab) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (FeedTab, Boolean) -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Pills follow the order of tabs. When selected is not in the list, every pill draws
        // unfilled with a border.
        for (tab in tabs) {
            val isSelected = tab == selected
            // The selected pill takes the primary fill and onPrimary content with no border. The
            // others take surfaceContainer with the panel border. The contentColor set here is
            // what the label slot's text and icons inherit.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    // The 48 dp touch-target floor.
                    .heightIn(min = 48.dp)
                    .clip(PillShape)
                    // Clickable inside the clip keeps the ripple within the pill.
                    .clickable { onSelect(tab) }
                    .testTag("tab-${tab.name}"),
                shape = PillShape,
                color = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                },
                contentColor = if (isSelected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                border = if (isSelected) null else panelBorder(),
            ) {
                // The label slot gets the tab and its selected flag, so it can vary its own
                // content, such as a count badge with onPrimary set.
                label(tab, isSelected)
            }
        }
    }
}

/**
 * Same string as the literal test tag on the handle row in BillsBottomBar, so the two must change
 * together.
 */
const val BAR_HANDLE_TAG = "selection-bar-handle"

/**
 * Same string as the literal test tag on the filter button in BillsSearchBar.
 */
const val FILTER_BUTTON_TAG = "bills-filter-button"

/**
 * Same string as the literal test tag in LoadMoreRow.
 */
const val LOAD_MORE_TAG = "feed-load-more"

/**
 * Same string as the literal test tag on the headline text in DateRangeDialogBody.
 */
const val DATE_RANGE_HEADLINE_TAG = "date-range-headline"

/**
 * Same string as the literal test tag on the dialog Surface in DateRangeDialogBody.
 */
const val DATE_RANGE_DIALOG_TAG = "date-range-dialog"

const val PERIOD_BASIS_TAG = "period-basis"

/**
 * Same string as the literal test tag on the Custom button in PeriodRow.
 */
const val PERIOD_CUSTOM_TAG = "period-custom"

/**
 * Same string as the literal test tag passed to ReadByBadge in BillCardStatusRow.
 */
const val BILL_ROW_READER_TAG = "bill-row-reader"

/**
 * Same string as the literal test tag on the category chip in BillCardCategoryChip.
 */
const val BILL_ROW_CATEGORY_TAG = "bill-row-category"

/**
 * Same string as the literal tag on the DateBasisToggle row. Each button appends its own value, so
 * a value x gets the tag "date-basis-x".
 */
const val DATE_BASIS_TAG = "date-basis"

/**
 * Segmented toggle that selects the date basis. [choices] is `(value, label)` pairs;
 * tapping the already selected choice does nothing.
 */
@Composable
fun DateBasisToggle(
    basis: String,
    choices: List<Pair<String, String>>,
    onBasis: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(
        modifier = modifier.testTag("date-basis"),
    ) {
        // Each click lambda is remembered per basis, value and callback, so it is rebuilt only
        // when one of them changes. The basis check inside it makes a tap on the current choice a
        // no-op.
        choices.forEachIndexed { index, (value, text) ->
            val onClick = remember(basis, value, onBasis) {
                { if (basis != value) onBasis(value) }
            }
            // itemShape(index, size) rounds only the outer ends, so only the first and last
            // buttons get the row's rounded corners. This is why the index is needed.
            SegmentedButton(
                selected = basis == value,
                onClick = onClick,
                shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                modifier = Modifier.testTag("date-basis-$value"),
            ) {
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Items of the period dropdown menu: one per period chip, then, when a date basis is
 * active, the date basis choices. Picking any item closes the menu.
 */
@Composable
private fun ColumnScope.PeriodMenuItems(
    activeBasis: String?,
    basisChoices: List<Pair<String, String>>,
    period: PeriodSelection,
    onPeriod: (PeriodSelection) -> Unit,
    menuOpen: MutableState<Boolean>,
    onBasis: (String) -> Unit,
) {
    // A chip item is bold and gets a check mark when period equals its selection. Its label
    // doubles as the test tag, so "This week" becomes "period-chip-This week". Every tap closes
    // the menu before reporting the selection, even when the selection is already current.
    PERIOD_CHIPS.forEach { (label, selection) ->
        DropdownMenuItem(
            modifier = Modifier.testTag("period-chip-$label"),
            text = { Text(label, fontWeight = if (period == selection) FontWeight.Bold else FontWeight.Normal) },
            leadingIcon = if (period == selection) {
                { Icon(Icons.Filled.Check, contentDescription = null) }
            } else {
                null
            },
            onClick = remember(onPeriod, selection) { { menuOpen.value = false; onPeriod(selection) } },
        )
    }
    // How-to-pick-dates choices live in the same menu, below the time filter.
    if (activeBasis != null) {
        // The divider and basis items appear only for a non-null activeBasis. PeriodRow passes its
        // dateBasis here, so a null basis hides the choices even when basisChoices is non-empty.
        HorizontalDivider()
        basisChoices.forEach { (value, text) ->
            val selected = activeBasis == value
            // The selected flag is also written into semantics, so the active basis can be found
            // by its selected state as well as by its check mark.
            DropdownMenuItem(
                modifier = Modifier
                    .semantics { this.selected = selected }
                    .testTag("date-basis-$value"),
                text = {
                    Text(text, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                },
                leadingIcon = if (selected) {
                    { Icon(Icons.Filled.Check, contentDescription = null) }
                } else {
                    null
                },
                onClick = remember(selected, onBasis, value) {
                    {
                        // The menu always closes first. onBasis fires only for an unselected
                        // value, so picking the active basis again just closes the menu. The
                        // lambda is keyed on selected so that it reads the current flag.
                        menuOpen.value = false
                        if (!selected) onBasis(value)
                    }
                },
            )
        }
    }
}

/**
 * Shows the range picker in a dialog. A tap outside and the back arrow both call onDismiss.
 * onApply gets both ends only after Done, as ISO date strings such as 1970-01-02.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateRangeDialog(onDismiss: () -> Unit, onApply: (from: String, to: String) -> Unit) {
    val state = rememberDateRangePickerState()
    // Recomputed from the picker state on every recomposition, so the headline and the Done button
    // follow each tap on the calendar. An end still unset stays null.
    val from = state.selectedStartDateMillis?.let { isoDate(it) }
    val to = state.selectedEndDateMillis?.let { isoDate(it) }
    // usePlatformDefaultWidth = false lets the content size itself instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DateRangeDialogBody(from, to, onDismiss, onApply, state)
    }
}

/**
 * Everything shown comes from the parameters: the two date strings drive the headline and the Done
 * button, and state drives the calendar. It can therefore be composed with any
 * DateRangePickerState the caller holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateRangeDialogBody(
    startDate: String?,
    endDate: String?,
    onBack: () -> Unit,
    onConfirm: (start: String, end: String) -> Unit,
    state: DateRangePickerState,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Below 600 dp of width the dialog fills the screen with square corners. Otherwise it is a
        // 480 dp wide, rounded sheet at 90 % of the height. For example, a 320 dp window is
        // compact and gets a dialogWidth of 320 dp.
        val compact = maxWidth < 600.dp
        val dialogWidth = if (compact) maxWidth else 480.dp
        Surface(
            modifier =
                (if (compact) Modifier.fillMaxSize()
                else Modifier.width(dialogWidth).fillMaxHeight(0.9f))
                    .testTag("date-range-dialog"),
            shape = if (compact) RectangleShape else RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column {
                Row(
                    modifier =
                        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back arrow applies nothing. It calls the same dismiss callback that
                    // DateRangeDialog gives to an outside tap.
                    IconButton(onClick = onBack) { Text("←") }
                    Text(
                        "Choose dates",
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    )
                    // Done stays disabled until both ends exist. The null check inside onClick
                    // repeats that guard, so onConfirm never receives a null.
                    TextButton(
                        onClick = { if (startDate != null && endDate != null) onConfirm(startDate, endDate) },
                        enabled = startDate != null && endDate != null,
                    ) { Text("Done") }
                }
                // With only a start chosen the headline shows the start followed by "to …". With
                // neither chosen it shows the instruction.
                val headline =
                    when {
                        startDate != null && endDate != null -> "$startDate to $endDate"
                        startDate != null -> "$startDate to …"
                        else -> "Tap the first day, then the last"
                    }
                Text(
                    headline,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("date-range-headline"),
                )
                // Shrink the picker's density so its fixed-width layout fits narrower dialogs
                val baseDensity = LocalDensity.current
                // Dp divided by Dp gives a plain ratio. At 320 dp, 320 / 360 ≈ 0.89 shrinks the
                // picker's dp by about 11 %. At 480 dp the ratio of 1.33 is capped at 1, so the
                // picker is never enlarged. fontScale is passed through unchanged.
                val pickerScale = (dialogWidth / PICKER_WIDTH).coerceAtMost(1f)
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        baseDensity.density * pickerScale,
                        baseDensity.fontScale,
                    )
                ) {
                    // weight(1f) gives the calendar the height left under the header row and
                    // headline. The picker's own title and headline are off because the text above
                    // replaces them, and without the mode toggle it stays in calendar mode.
                    DateRangePicker(
                        state = state,
                        modifier = Modifier.weight(1f),
                        colors =
                            DatePickerDefaults.colors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ),
                        title = null,
                        headline = null,
                        showModeToggle = false,
                    )
                }
            }
        }
    }
}

/**
 * The picker reports each chosen day as epoch millis. Reading them at UTC keeps the same calendar
 * day, so 86_400_000 becomes "1970-01-02" in ISO form.
 */
private fun isoDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()

/**
 * The feed's search row: a pill search field plus a filter button that opens
 * a dropdown menu. The filter button switches to the primary colours and drops
 * its border while [filterActive] is set.
 *
 * The search field sits in a [Surface] with 24dp corners and cycles through
 * the given [placeholders].
 *
 * The [filterMenu] slot receives a dismiss callback that closes the menu.
 */
@Composable
fun BillsSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    filterActive: Boolean,
    filterMenu: @Composable (onDismiss: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    placeholders: List<String> = listOf(
        "Search bills, vendors, or amount…",
        "Search bills or vendors…",
        "Search bills…",
        "Search",
    ),
) {
    // focused is created here and passed down as a MutableState, so billsSearchBarField can read
    // it and set it from its focus listener. menuExpanded belongs only to the filter button's
    // dropdown.
    val focused = remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Pill search field (24dp corners) ─────────────────────────────
        Surface(
            modifier = Modifier
                .weight(1f)
                .testTag("bills-search-field"),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = panelBorder(),
        ) {
            // The field receives the caller's focusRequester, so the caller can move focus into
            // search, and the placeholder list, from which FirstThatFits picks.
            billsSearchBarField(
                requester = focusRequester,
                query = query,
                onQueryChange = onQueryChange,
                focused = focused,
                candidates = placeholders,
            )
        }

        // ── Filter button ────────────────────────────────────────────────
        Box(contentAlignment = Alignment.TopStart) {
            // The 48 dp square matches the field row's 48 dp minimum height, so both sit level.
            // The clip comes before clickable, so the ripple stays inside the pill. Any tap opens
            // the menu, whatever filterActive is.
            Surface(
                modifier = Modifier
                    .size(48.dp)
                    .clip(PillShape)
                    .clickable { menuExpanded = true }
                    .testTag("bills-filter-button"),
                shape = PillShape,
                color = if (filterActive) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceContainer,
                contentColor = if (filterActive) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurface,
                border = if (filterActive) null else panelBorder(),
            ) {
                filterIcon()
            }
            // The menu sits in the same Box as the button, so it is anchored there. A tap outside
            // sets menuExpanded back to false.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // The slot receives a lambda that sets menuExpanded to false, the same effect as
                // the menu's own dismiss request, so slot content can close the menu itself.
                filterMenu { menuExpanded = false }
            }
        }
    }
}

/**
 * Shows the first string in [candidates] that fits on a single line within the
 * available width, falling back to the last one.
 */
@Composable
fun FirstThatFits(
    candidates: List<String>,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // For example, in a 200 px box with candidates measuring 310, 240 and 150 px, the third is
    // shown. If none fits, the last is drawn anyway and is clipped, because wrapping is off.
    // candidates must not be empty, or last() throws.
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // maxWidth is in pixels, the same unit as the measured width. The choice is remembered per
        // candidates, style and width, so text is measured again only when one of them changes,
        // such as on rotation.
        val maxPx = constraints.maxWidth
        val text = remember(candidates, style, maxPx) {
            candidates.firstOrNull {
                measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= maxPx
            } ?: candidates.last()
        }
        Text(text, softWrap = false, maxLines = 1, style = style)
    }
}

// ---- Material 3 search bar.
@Composable
private fun billsSearchBarField(requester: FocusRequester, query: String, onQueryChange: (String) -> Unit, focused: MutableState<Boolean>, candidates: List<String>) {
    // The input row: leading search icon and the text field. Unfocused the field
    // keeps to one line; focused it wraps up to three lines.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same style serves the typed text and, recoloured to onSurfaceVariant, the
        // placeholder. The placeholder chosen by FirstThatFits is therefore measured at the size
        // the typed text will have.
        val placeholderStyle = MaterialTheme.typography.bodyMedium
            .copy(color = MaterialTheme.colorScheme.onSurface)
        Icon(
            Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Placeholder is drawn inside the decoration box. Unfocused: one line.
        // Focused: wraps up to three lines.
        val editing = isSearchFocused(focused)
        // While focused the field drops singleLine and allows up to three lines. Unfocused it
        // holds one line. The focus listener writes the shared state, which recomposes this row
        // with the new line settings.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .focusRequester(requester)
                .onFocusChanged { setSearchFocus(focused, it.isFocused) },
            singleLine = !editing,
            maxLines = if (editing) 3 else 1,
            textStyle = placeholderStyle,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn beneath the inner field in the same box only while
                    // the query is empty. Typing any character removes it.
                    if (query.isEmpty()) {
                        // Placeholder: the first candidate label that fits the width.
                        FirstThatFits(candidates = candidates, style = placeholderStyle.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
                    }
                    inner()
                }
            },
        )
        // The field shows query and reports edits without storing text of its own, so the caller
        // must feed each change back. The clear button appears only for a non-empty query and
        // sends "" through the same callback.
        if (query.isNotEmpty()) {
            // Clear the field.
            IconButton(onClick = remember(onQueryChange) { { onQueryChange("") } }) {
                Icon(Icons.Filled.Close, contentDescription = "Clear")
            }
        }
    }
}

private fun isSearchFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A horizontally-scrolling row of section pills that scrolls to the first active option.
 */
@Composable
fun StatusPills(
    sections: List<BillBatchBody.Section>,
    activeSections: List<String>,
    showCounts: Boolean,
    onSections: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Options from every section are flattened into one list, so the row shows them in section
    // order without breaks between sections.
    val allOptions = sections.flatMap { it.options }
    // An option counts as active when its own flag says so or its value is in activeSections. With
    // ["b"] active and options a, b, c, activeIndex is 1. With nothing active it is -1.
    val activeIndex = allOptions.indexOfFirst { it.active || it.value in activeSections }
    val listState = rememberLazyListState()
    // The effect reruns when the active index or the option count changes and animates that option
    // into view. At -1 the scroll position is left as it is.
    LaunchedEffect(activeIndex, allOptions.size) {
        if (activeIndex >= 0) listState.animateScrollToItem(activeIndex)
    }
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .testTag("section-pills"),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keys are the option values, and LazyRow throws on duplicate keys, so an option value
        // must not repeat across sections.
        items(allOptions, key = { it.value }) { option ->
            StatusPill(
                option = option,
                activeSections = activeSections,
                onSections = onSections,
                showCount = showCounts,
            )
        }
    }
}

/** Maps a raw category value (case and surrounding spaces ignored) to a [BillCategory]. */
fun billCategoryOf(value: String?): BillCategory = when (value?.trim()?.lowercase()) {
    "groceries" -> BillCategory.GROCERIES
    "construction" -> BillCategory.CONSTRUCTION
    "supplies" -> BillCategory.SUPPLIES
    "paints" -> BillCategory.PAINTS
    "stationery" -> BillCategory.SUPPLIES
    "food" -> BillCategory.MEALS
    "fuel" -> BillCategory.FUEL
    "meals" -> BillCategory.MEALS
    "hardware" -> BillCategory.HARDWARE
    "transport" -> BillCategory.TRANSPORT
    else -> BillCategory.OTHER
}

/**
 * The card body's "category" as read by bodyString. Null means the card has no usable category,
 * and then the chip is hidden.
 */
fun billCategoryValue(card: Card): String? = card.bodyString("category")

/** The category chip text: the card's `category_label` if present, otherwise the capitalised value. */
internal fun categoryChipText(card: Card, value: String): String =
    card.bodyString("category_label") ?: value.trim().replaceFirstChar { it.uppercase() }

/**
 * Only a string primitive counts. A JSON number such as 12 has isString false and gives null, as
 * do JSON null, a blank string, an object and a missing key.
 */
private fun Card.bodyString(key: String): String? =
    (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/**
 * The icon + accent palette for a [BillCategory].
 */
internal fun BillCategory.look(): CategoryLook = when (this) {
    // Arguments follow the constructor order: icon, tile, onTile, chip, onChip. The tile pair
    // fills CategoryTile and the chip pair tints BillCardCategoryChip.
    BillCategory.CONSTRUCTION -> CategoryLook(
        Icons.Outlined.Apartment,
        Color(0xFFF4A79D), Color(0xFF3B1A14), Color(0xFF2B3A5C),
        Color(0xFFC9D6F2),
    )
    BillCategory.SUPPLIES -> CategoryLook(
        Icons.Outlined.ShoppingCart,
        Color(0xFF7BE8C0), Color(0xFF0B3B2A), Color(0xFF15423A),
        Color(0xFF8FEACB),
    )
    BillCategory.PAINTS -> CategoryLook(
        Icons.Outlined.FormatPaint,
        Color(0xFFC9A6F7), Color(0xFF2E1657), Color(0xFF2F2A6B),
        Color(0xFFC9C2FF),
    )
    BillCategory.HARDWARE -> CategoryLook(
        Icons.Outlined.Build,
        Color(0xFF8DC2F8), Color(0xFF0E2F52), Color(0xFF1D3A66),
        Color(0xFFB5D4FB),
    )
    BillCategory.GROCERIES -> CategoryLook(
        Icons.AutoMirrored.Outlined.ReceiptLong,
        Color(0xFFF7A6C6), Color(0xFF4A1230), Color(0xFF4A2540),
        Color(0xFFF5B8D2),
    )
    BillCategory.FUEL -> CategoryLook(
        Icons.Outlined.LocalGasStation,
        Color(0xFFF7C873), Color(0xFF4A3000), Color(0xFF4A3712),
        Color(0xFFF7D38E),
    )
    BillCategory.MEALS -> CategoryLook(
        Icons.Outlined.Restaurant,
        Color(0xFFF9B27A), Color(0xFF4A2408), Color(0xFF4A2C17),
        Color(0xFFF9C49B),
    )
    BillCategory.TRANSPORT -> CategoryLook(
        Icons.Outlined.LocalShipping,
        Color(0xFF7FD9E8), Color(0xFF06363F), Color(0xFF123F47),
        Color(0xFFA5E6F0),
    )
    // billCategoryOf returns OTHER for null, blank and unknown values, so every card without a
    // known category gets this receipt look. Its chip uses the neutral pair from BillsColors.
    BillCategory.OTHER -> CategoryLook(
        Icons.Outlined.Receipt,
        Color(0xFFB6C0D2), Color(0xFF1E2636), BillsColors.neutralContainer,
        BillsColors.neutral,
    )
}

/** Status-row colours derived from the bill/breakdown state words with a lifecycle fallback. */
private fun statusLook(word: String, stage: String?): StatusLook {
    // The word wins over the stage: a word in STATUS_WORD_LOOKS, compared trimmed and lower-cased,
    // returns its look whatever the stage. Otherwise the stage decides. For example, "Waiting"
    // with "TO_APPROVE" gives amber with the clock icon, and a null or unknown stage gives
    // neutral.
    STATUS_WORD_LOOKS[word.trim().lowercase()]?.let { return it }
    return when (stage) {
        "READ_FAILED",
        "REJECTED",
        -> StatusLook(BillsColors.redContainer, BillsColors.red, null)
        "TO_CHECK" -> StatusLook(BillsColors.blueContainer, BillsColors.blue, null)
        "TO_APPROVE" -> StatusLook(BillsColors.amberContainer, BillsColors.amber, Icons.Outlined.Schedule)
        "APPROVED" -> StatusLook(BillsColors.greenContainer, BillsColors.green, Icons.Filled.CheckCircle)
        else -> StatusLook(BillsColors.neutralContainer, BillsColors.neutral, null)
    }
}

// Status word on a tinted pill; the optional leading icon comes from the status look.
@Composable
fun StatusPill(
    word: String,
    stage: String?,
    modifier: Modifier = Modifier,
    showIcon: Boolean = true,
) {
    // showIcon can only hide an icon. Red, blue and neutral looks carry none, so they show the
    // word alone either way.
    val look = statusLook(word, stage)
    Row(
        modifier =
            modifier
                .background(look.container, RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        look.icon?.takeIf { showIcon }?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.padding(end = 6.dp).size(16.dp),
                tint = look.content,
            )
        }
        Text(
            text = word,
            style = MaterialTheme.typography.labelMedium,
            color = look.content,
            maxLines = 1,
            modifier = Modifier.testTag("bill-row-status"),
        )
    }
}

/** One section option as a pill; a tap adds it to the chosen sections or takes it out. */
@Composable
fun StatusPill(
    option: BillBatchBody.Section.Option,
    activeSections: List<String>,
    onSections: (List<String>) -> Unit,
    showCount: Boolean,
) {
    // The chip looks selected when the option's own flag is set or its value is listed, but a tap
    // looks only at activeSections. With ["a"] listed, tapping b sends ["a", "b"] and tapping a
    // sends []. An option active only by its flag is added on tap.
    val selected = option.active || option.value in activeSections
    FilterChip(
        selected = selected,
        onClick = {
            onSections(if (option.value in activeSections) activeSections - option.value else activeSections + option.value)
        },
        label = { Text(if (showCount) "${option.label} ${option.count}" else option.label) },
        modifier = Modifier.heightIn(min = 48.dp).testTag("section-pill-${option.value}"),
    )
}

// Optional leading checkbox for multi-select; the border marks the selected card.
@Composable
fun BillCard(
    card: Card,
    tab: FeedTab,
    onClick: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    selectable: Boolean = true,
) {
    // Every card is decoded as a bill summary. When that gives null, the fields below fall back:
    // the title replaces the vendor, the amount is empty, and there is no trail, caption date or
    // status pill.
    val body = card.bodyOrNull(BillSummaryBody.serializer())
    val isBillSummary = card.type == "bill_summary"
    // Outside a bill summary, body fields count only when the card's body really carries them.
    val vendor = body?.vendor?.takeIf { isBillSummary || card.body.containsKey("vendor") }
    // namedVendor is also true when there is no vendor at all, so the title fallback is drawn bold
    // in the default colour. Only a vendor whose nameIsAName is false is drawn in the muted
    // colour.
    val namedVendor = vendor == null || vendor.nameIsAName
    val category = billCategoryValue(card)
    // A missing category still yields the OTHER look for the tile. Only the chip is skipped, in
    // BillCardCategoryChip.
    val badge = billCategoryOf(category)
                    .look()

    // Each tab reads its own step of the bill's trail.
    val trail =
        when (tab) {
            FeedTab.TO_CHECK -> body?.trail?.scanned
            FeedTab.TO_APPROVE -> body?.trail?.confirmed
            FeedTab.APPROVED -> body?.trail?.approved
            else -> null
        }

    // Blank names and times count as absent, so a trail step whose by and at are both blank falls
    // back to the date line in BillCardDetails.
    val actorName = trail?.by?.takeIf { it.isNotBlank() }

    val timestamp = trail?.at?.takeIf { it.isNotBlank() }?.let { humanTimestamp(it) }
    val caption: String? =
        if (isBillSummary) {
            // Bill summary cards caption with the bill date; other cards use the subtitle.
            body?.billDate?.takeIf { it.isNotBlank() }
        } else {
            card.subtitle?.takeIf { it.isNotBlank() }
        }

    // The total is formatted only when it is present and allowed for this card type. Otherwise the
    // amount slot gets "", which still takes its place at the end of the first line.
    val amountText = body?.total?.takeIf { isBillSummary || card.body.containsKey("total") }?.format() ?: ""

    // Only a non-blank status word draws a pill. A stage on its own never does.
    val statusWord = body?.statusWord?.takeIf { it.isNotBlank() }

    // Each part of the card is built as a small composable lambda, and all are placed by the
    // layout at the end. The parts that take a Modifier are the ones that receive weight(1f)
    // there.
    val cardVendorName: @Composable (Modifier) -> Unit = { m ->
        Text(
            // A blank vendor name falls back to the card title.
            text = vendor?.name?.takeIf { it.isNotBlank() } ?: card.title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (namedVendor) FontWeight.SemiBold else FontWeight.Normal,
            color =
                if (namedVendor) {
                    Color.Unspecified
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = m.testTag("bill-row-vendor"),
        )
    }

    val cardAmount: @Composable () -> Unit = {
        BillCardAmount(amountText)
    }

    val cardMiddle: @Composable () -> Unit = {
        BillCardDetails(actorName, timestamp, caption, flagMissingDate = isBillSummary)
    }

    val cardCategory: @Composable (Modifier) -> Unit = { m ->
        BillCardCategoryChip(category, card, badge, m)
    }

    val pill: @Composable (Boolean) -> Unit = { showIcon ->
        BillCardStatusRow(statusWord, body, card, showIcon)
    }

    val leading: @Composable () -> Unit = {
        BillCardTick(selectable, selected, onToggle)
    }

    val cardLead: @Composable () -> Unit = {
        CategoryTile(badge)
    }

    val gap: @Composable () -> Unit = {
        Spacer(Modifier.width(12.dp))
    }

    val shape = BillCardShape
    val container = MaterialTheme.colorScheme.surfaceContainer
    // A selected card gets a 1.5 dp primary border in place of the 1 dp panel border.
    val border =
        if (selected) {
            BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
        } else {
            panelBorder()
        }

    // The clip comes before clickable, so the ripple stays inside the rounded card. The checkbox
    // has its own onToggle: a tap on the box toggles, and a tap anywhere else calls onClick.
    Surface(
        modifier = modifier.fillMaxWidth().clip(shape).clickable(onClick = onClick),
        shape = shape,
        color = container,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row holds the tick (or a 12 dp gap), the category tile, a 12 dp gap, and a
            // column of three lines: vendor and amount, details, then category chip and status.
            // The vendor and the chip take weight(1f), so their text is ellipsised before the
            // amount or status is squeezed.
            leading()
            cardLead()
            gap()
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cardVendorName(Modifier.weight(1f))
                    cardAmount()
                }
                cardMiddle()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cardCategory(Modifier.weight(1f))
                    // The card always asks for the status icon.
                    pill(true)
                }
            }
        }
    }
}

/** Amount line of a bill card. */
@Composable
internal fun BillCardAmount(amount: String) {
    // One line with wrapping off keeps the amount on a single line, so a long amount clips rather
    // than wrapping under the vendor.
    Text(
        text = amount,
        modifier = Modifier.testTag("bill-row-amount"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1, softWrap = false,
    )
}

/**
 * Detail line of a bill card: the person and time rows when either is present,
 * otherwise a single date line.
 */
@Composable
internal fun BillCardDetails(person: String?, time: String?, date: String?, flagMissingDate: Boolean) {
    // The date line is used only when both person and time are null. A person or a time alone
    // switches to the icon rows, and the date is then not shown at all.
    if (person == null && time == null) {
        // Date alone on the line, or the "no date" notice when the bill has none.
        Text(
            text = date ?: if (flagMissingDate) "No date on the bill" else "",
            modifier = Modifier.testTag("bill-row-date"),
            style = MaterialTheme.typography.bodySmall,
            // Muted normally; error colour when there is no date.
            color = if (date != null) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.error,
            maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        // Person and time rows side by side, wrapping onto a new line when they don't fit.
        val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
        FlowRow(
            modifier = Modifier.testTag("bill-row-date"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Each row is a 14 dp icon plus text and appears only for its non-null value. A long
            // name is ellipsised, while the time row has no ellipsis and clips.
            if (person != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = mutedColor,
                )
                Text(
                    text = person,
                    modifier = Modifier.padding(start = 5.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedColor,
                    maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (time != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = mutedColor,
                )
                Text(
                    text = time,
                    modifier = Modifier.padding(start = 5.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedColor,
                    maxLines = 1, softWrap = false,
                )
            }
        }
    }
}

/** Category chip of a bill card, tinted by the category look. */
@Composable
internal fun BillCardCategoryChip(category: String?, card: Card, look: CategoryLook, m: Modifier) {
    // Nothing is drawn for a null category. The text comes from categoryChipText, so a card's own
    // category_label overrides the capitalised raw value.
    if (category != null) Text(
        text = categoryChipText(card, category),
        modifier = m
            .background(look.chip, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .testTag("bill-row-category"),
        style = MaterialTheme.typography.labelMedium,
        color = look.onChip,
        // A long label is cut with an ellipsis rather than wrapped.
        maxLines = 1, softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Status line of a bill card: the status pill and the read-by badge. */
@Composable
internal fun BillCardStatusRow(status: String?, body: BillSummaryBody?, card: Card, showIcon: Boolean) {
    // The FlowRow lets the read-by badge wrap below the status pill when the two don't fit on one
    // line.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Whether the pill appears depends only on the status text, while its colour comes from
        // card.stage. ReadByBadge is always composed, with a null readBy when there is no body.
        if (status != null) StatusPill(word = status, stage = card.stage, showIcon = showIcon)
        // Credits who read this card.
        ReadByBadge(
            by = body?.readBy,
            modifier = Modifier.testTag("bill-row-reader"),
        )
    }
}

/**
 * Leading tick on bill cards. In select mode ([showTick]) it renders a checkbox driven by
 * [checked]/[onToggle], with a neutral unchecked colour. Outside select mode it keeps a bare
 * 12 dp leading gap instead.
 */
@Composable
private fun BillCardTick(showTick: Boolean, checked: Boolean, onToggle: () -> Unit) {
    if (showTick) {
        // The checkbox's new value is ignored. onToggle flips whatever selection the caller holds.
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            modifier = Modifier.testTag("bill-row-tick"),
        )
    } else {
        Spacer(Modifier.width(12.dp))
    }
}

/**
 * A 44 dp rounded tile in the category's tile colour with a 24 dp icon tinted onTile. Its 12 dp
 * end padding lies outside the tile, and BillCard adds another 12 dp gap after it, so the text
 * starts 24 dp past the tile.
 */
@Composable
private fun CategoryTile(look: CategoryLook) {
    Box(
        modifier = Modifier
            .padding(end = 12.dp)
            .size(44.dp)
            .background(look.tile, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(look.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = look.onTile)
    }
}


/**
 * heightIn(min = 48.dp) keeps a full touch target even though the spinner inside is only 20 dp.
 * Text and spinner share one centred box, so the row keeps about the same height when it swaps
 * between them.
 */
@Composable
fun LoadMoreRow(loading: Boolean, onLoadMore: () -> Unit, modifier: Modifier = Modifier) {
    // Pill-shaped row that calls onLoadMore; shows a spinner and ignores clicks while loading.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(PillShape)
            .clickable(enabled = !loading, onClick = onLoadMore)
            .testTag("feed-load-more"),
        shape = PillShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = panelBorder(),
    ) {
        Box(modifier = Modifier.padding(12.dp), contentAlignment = Alignment.Center) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(
                    text = "Load more",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Bill card item: the inner content is told whether the given width is at least 300dp,
 * and the footer follows it.
 */
@Composable
fun FlowRowScope.billCardItem(
    footer: @Composable () -> Unit,
    inner: @Composable (Boolean) -> Unit,
    maxWidth: Dp,
) {
    // For example, a maxWidth of 280 dp passes false and 320 dp passes true. The footer is emitted
    // after the box as its own FlowRow item, so it may sit beside the card or wrap below it.
    Box(modifier = Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
        inner(maxWidth >= 300.dp)
    }
    footer()
}

@Composable
fun FramedRow(content: @Composable () -> Unit) {
    // Same shape and border as a bill card, but filled with the plain surface colour rather than
    // surfaceContainer.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BillCardShape),
        shape = BillCardShape,
        color = MaterialTheme.colorScheme.surface,
        border = panelBorder(),
    ) {
        content()
    }
}

// Bottom bar of the bills feed: a handle that toggles the panel, and the action panel while expanded.
@Composable
fun BillsBottomBar(
    count: Int,
    available: Int,
    totals: List<FeedTotal>,
    actions: List<Pair<Card, CardAction>>,
    busyActionId: String?,
    collapsed: Boolean,
    onCollapsed: (Boolean) -> Unit,
    onAct: (Card, CardAction) -> Unit,
    onSelectAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val contentShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    // Disabled actions that carry a reason are kept so the panel can explain them.
    val disabledWithReason = actions.map { it.second }.filter { it.disabled && !it.disabledReason.isNullOrBlank() }
    // Count 3 with a first total that formats as T gives "3 selected · T". With no totals it is "3
    // selected", and count 0 gives "None ticked" whatever the totals. Only the first total is ever
    // shown.
    val description = if (count == 0) "None ticked" else listOfNotNull("$count selected", totals.firstOrNull()?.format()).joinToString(" · ")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The parent owns collapsed. A tap only asks for the opposite value, and the bar changes
        // once the parent passes the new flag back.
        val toggle = remember(onCollapsed, collapsed) { { onCollapsed(!collapsed) } }
        // The handle's minimum height is 40 dp while collapsed, when it also carries the summary,
        // and 24 dp when expanded. Only the handle's top corners are rounded, so it joins the
        // panel below it.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh).clickable(onClick = toggle)
                .heightIn(min = if (collapsed) 40.dp else 24.dp).padding(horizontal = 24.dp, vertical = 2.dp)
                .testTag("selection-bar-handle"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow points up while collapsed and down while expanded. Its description names
            // what a tap will do.
            Icon(
                if (collapsed) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (collapsed) "Show the actions" else "Hide the actions",
                modifier = Modifier.size(22.dp),
            )
            if (collapsed) {
                Text(
                    description,
                    modifier = Modifier.padding(start = 8.dp),
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // The panel is composed only while expanded, so collapsing takes the buttons and their
        // state out of the tree.
        if (!collapsed) {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("selection-bar"),
                shape = contentShape,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shadowElevation = 12.dp,
                border = panelBorder(),
            ) {
                // BoxWithConstraints hands the panel's width to BottomBar, which picks its layout
                // and whether buttons show icons from maxWidth.
                BoxWithConstraints {
                   // The summary shown on the collapsed handle is reused as the select-all
                   // subtitle, so both views show the same text.
                   BottomBar(actions, count, available, onSelectAll, description, disabledWithReason, busyActionId, onAct)
                }
            }
        }
    }
}

val BillListGap = 10.dp

// Content of the bottom bar's flow row: the leading control, then one button per card action.
@Composable
private fun FlowRowScope.BottomBarActions(
    leading: @Composable (Modifier) -> Unit,
    pairs: List<Pair<Card, CardAction>>,
    count: Int,
    busyActionId: String?,
    onAction: (Card, CardAction) -> Unit,
    showIcon: Boolean,
) {
    leading(Modifier.padding(end = 8.dp))
    pairs.forEach { (card, action) ->
        BarButton(
            action = action,
            count = count,
            busyActionId = busyActionId,
            onClick = { onAction(card, action) },
            showIcon = showIcon,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

// Pill action button; shows a spinner while its own action is busy, and is disabled while
// any action is busy, when the action is disabled, or when it needs a selection and none is made.
@Composable
private fun BarButton(
    action: CardAction,
    count: Int,
    busyActionId: String?,
    onClick: () -> Unit,
    showIcon: Boolean,
    modifier: Modifier = Modifier,
) {
    // With nothing busy, an action that needs a tick is disabled at count 0 and enabled at count
    // 1, while an action that needs none is enabled even at count 0. Any busy action disables
    // every button, the busy one included.
    val enabled = busyActionId == null && !action.disabled && (count != 0 || !action.needsATick())
    // PRIMARY gets the primary pair and the send icon. DESTRUCTIVE gets the red pair, a delete
    // icon and the red border below. Every other style gets a neutral fill and no icon.
    val (bg, fg, icon) =
        when (action.actionStyle) {
            ActionStyle.PRIMARY ->
                Triple(
                    MaterialTheme.colorScheme.primary,
                    MaterialTheme.colorScheme.onPrimary,
                    Icons.AutoMirrored.Outlined.Send,
                )
            ActionStyle.DESTRUCTIVE ->
                Triple(BillsColors.redContainer, BillsColors.red, Icons.Outlined.Delete)
            else ->
                Triple(
                    MaterialTheme.colorScheme.surfaceContainerHighest,
                    MaterialTheme.colorScheme.onSurface,
                    null,
                )
        }
    // A disabled button stays in place but fades: the fill drops to 40 % alpha and the content to
    // 50 %. The same flag turns clickable off, and the clip comes first so the ripple stays inside
    // the pill.
    Surface(
        modifier =
            modifier
                .heightIn(min = 48.dp)
                .clip(PillShape)
                .clickable(enabled = enabled, onClick = onClick)
                .testTag("bar-action-${action.id}"),
        shape = PillShape,
        color = bg.copy(alpha = if (enabled) 1f else 0.4f),
        contentColor = fg.copy(alpha = if (enabled) 1f else 0.5f),
        border =
            if (action.actionStyle == ActionStyle.DESTRUCTIVE) {
                BorderStroke(1.dp, BillsColors.redBorder)
            } else {
                null
            },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the button whose id equals busyActionId swaps its icon and label for a spinner
            // drawn in the content colour.
            if (busyActionId == action.id) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = fg,
                    strokeWidth = 2.dp,
                )
            } else {
                // showIcon comes from the bar's 400 dp width check, so narrower bars draw labels
                // only.
                val iconToShow = icon?.takeIf { showIcon }
                if (iconToShow != null) {
                    Icon(iconToShow, contentDescription = null, modifier = Modifier.padding(end = 8.dp).size(20.dp))
                }
                // Count-aware label when items are selected, otherwise the plain action label.
                val label =
                    if (count > 0) action.selection?.label?.forCount(count) else null

                // With 2 ticked and a selection label, the text for forCount(2) replaces the plain
                // label. With 0 ticked, no selection label, or a null from forCount, action.label
                // is shown. Long labels are ellipsised on one line.
                Text(
                    label ?: action.label,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun BillsTabPillItem(selected: Boolean, tab: FeedTab, content: @Composable (FeedTab, Boolean) -> Unit) {
    Box(modifier = Modifier, contentAlignment = Alignment.Center) { content(tab, selected) }
}

/**
 * Small pill badge showing [text].
 * [onPrimary] switches to colours for a badge sitting on a primary-filled background;
 * [tight] narrows the horizontal padding.
 */
@Composable
fun CountBadge(text: String, onPrimary: Boolean, modifier: Modifier = Modifier, tight: Boolean = false) {
    // The colours flip together: on primary, the badgeOnPrimary fill with onPrimary text, and
    // otherwise the badge fill with onSurface text. tight only trims the side padding from 8 dp to
    // 6 dp.
    Text(
        text = text,
        modifier =
            modifier
                .background(
                    color = if (onPrimary) BillsColors.badgeOnPrimary else BillsColors.badge,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = if (tight) 6.dp else 8.dp, vertical = 3.dp),
        color = if (onPrimary) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * Full-width period row: a period pill on the left and the `Custom` button on the right,
 * which calls [onCustom]. When [dateBases] are given, the pill can also pick which date
 * the period filters on.
 */
@Composable
fun PeriodRow(
    period: PeriodSelection,
    onPeriod: (PeriodSelection) -> Unit,
    onCustom: () -> Unit,
    modifier: Modifier = Modifier,
    dateBasis: String? = null,
    onDateBasis: (String) -> Unit = {},
    dateBases: List<Pair<String, String>> = emptyList(),
) {
    // The menu flag is kept as a state object and read through a delegate. The delegate serves
    // this function, and the object itself goes to PeriodMenuItems so its items can close the
    // menu.
    val periodMenu = remember { mutableStateOf(false) }
    var periodMenuOpen by periodMenu
    // A custom range switches the row to its second mode: the pill shows the range, its menu lists
    // only date bases, and the Custom button turns primary.
    val custom = period as? PeriodSelection.Custom
    // The label of the chip whose selection equals period. A period missing from PERIOD_CHIPS
    // falls back to period.id in the pill text.
    val periodLabel = PERIOD_CHIPS.firstOrNull { it.second == period }?.first
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            shape = PillShape,
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = panelBorder(),
        ) {
            Box(
                modifier = Modifier.clickable {
                    // Without a custom range the menu offers the periods. The basis menu opens only
                    // for a custom range with at least two bases. With zero or one there is nothing
                    // to choose, so the tap does nothing.
                    if (custom == null || dateBases.size > 1) periodMenuOpen = true
                },
                contentAlignment = Alignment.Center,
            ) {
                val text =
                    when {
                        custom != null -> {
                            // The basis label is looked up by id in dateBases. A null or unknown
                            // basis gives "", and the pill then shows the range alone. From A to B
                            // with basis label L reads "A - B · L", and with only A set it reads
                            // "A".
                            val basis = dateBasis?.let { id -> dateBases.firstOrNull { it.first == id }?.second } ?: ""
                            val range = listOfNotNull(custom.from, custom.to).joinToString(" - ")
                            if (basis.isNotEmpty()) "$range · $basis" else range
                        }
                        else -> periodLabel ?: period.id
                    }
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // Both menus share periodMenuOpen, but at most one is composed: the period menu when
            // there is no custom range, or the basis-only menu for a custom range with more than
            // one basis.
            if (custom == null) {
                DropdownMenu(expanded = periodMenuOpen, onDismissRequest = { periodMenuOpen = false }) {
                    PeriodMenuItems(dateBasis, dateBases, period, onPeriod, periodMenu, onDateBasis)
                }
            } else if (dateBases.size > 1) {
                // Unlike PeriodMenuItems, a tap here calls onDateBasis even for the basis already
                // chosen, and the check mark sits at the end of the item.
                DropdownMenu(expanded = periodMenuOpen, onDismissRequest = { periodMenuOpen = false }) {
                    dateBases.forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(label, style = MaterialTheme.typography.bodyMedium) },
                            onClick = {
                                periodMenuOpen = false
                                onDateBasis(value)
                            },
                            trailingIcon = if (dateBasis == value) {
                                {
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            } else {
                                null
                            },
                        )
                    }
                }
            }
        }
        val customSelected = custom != null
        // The button calls onCustom on every tap, even while a custom range is set. It is drawn
        // filled for exactly as long as one is set.
        Surface(
            modifier = Modifier.heightIn(min = 48.dp).clip(PillShape).clickable { onCustom() }
                .testTag("period-custom"),
            shape = PillShape,
            color = if (customSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainer,
            contentColor = if (customSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            border = if (customSelected) null else panelBorder(),
        ) {
            Text(
                text = "Custom",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Boxed content of the bottom bar: a select-all row, the action buttons (in one row when there
// are few of them and enough width, otherwise in a flow), and the reasons for disabled actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BoxWithConstraintsScope.BottomBar(
    actions: List<Pair<Card, CardAction>>,
    selectedCount: Int,
    totalCount: Int,
    onSelectAll: () -> Unit,
    selectionText: String,
    disabledActions: List<CardAction>,
    busyActionId: String?,
    onActionClick: (Card, CardAction) -> Unit,
) {
    // Two actions at 600 dp use the single-row layout, while three actions, or two at 500 dp, use
    // the flow. wide (400 dp and up) only decides whether the buttons draw icons.
    val compact = actions.size <= 2 && maxWidth >= 560.dp
    val wide = maxWidth >= 400.dp
    val selectAllRow: @Composable (Modifier) -> Unit = { m ->
        Row(
            modifier = m,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked only when something is ticked and everything available is ticked: 0 of 0 and
            // 3 of 5 stay unchecked, and 5 of 5 is checked. The new value is ignored, and
            // onSelectAll decides what a tap does.
            Checkbox(
                checked = selectedCount > 0 && selectedCount == totalCount,
                onCheckedChange = { onSelectAll() },
                modifier = Modifier.testTag("select-all"),
                colors = CheckboxDefaults.colors(uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant),
            )
            Column {
                Text(
                    "Select all",
                    style = MaterialTheme.typography.titleSmall,
                    softWrap = false,
                    maxLines = 1,
                )
                Text(
                    selectionText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("selection-count"),
                )
            }
        }
    }
    Column(
        modifier = Modifier.padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the single row the select-all block takes the leftover width, and the buttons
                // keep their natural width at the end.
                selectAllRow(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    actions.forEach { (card, action) ->
                        BarButton(action, selectedCount, busyActionId, { onActionClick(card, action) }, wide)
                    }
                }
            }
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                selectAllRow(Modifier.weight(1f))
                actions.forEach { (card, action) ->
                    BarButton(action, selectedCount, busyActionId, { onActionClick(card, action) }, wide)
                }
            }
        }
        // One line per disabled action, below the buttons, reading "label: reason". BillsBottomBar
        // passes only actions with a non-blank reason, so no empty reason is printed.
        disabledActions.forEach { action ->
            Text(
                "${action.label}: ${action.disabledReason}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
            )
        }
    }
}
