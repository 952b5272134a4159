package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.ui.icons.Apartment
import com.vallevik.billscanner.ui.icons.FormatPaint
import com.vallevik.billscanner.ui.icons.LocalGasStation
import com.vallevik.billscanner.ui.icons.LocalShipping
import com.vallevik.billscanner.ui.icons.Receipt
import com.vallevik.billscanner.ui.icons.ReceiptLong
import com.vallevik.billscanner.ui.icons.Restaurant
import com.vallevik.billscanner.ui.icons.Schedule
import kotlinx.serialization.json.JsonPrimitive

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
    // Options are flattened in section order, so an index here is the same as the item index in
    // the LazyRow below.
    val allOptions = sections.flatMap { it.options }
    // An option counts as active if it flags itself or its value is in activeSections. The first
    // match in flattened order wins, and the result is -1 when none match.
    val activeIndex = allOptions.indexOfFirst { it.active || it.value in activeSections }
    val listState = rememberLazyListState()
    // The scroll reruns when the selection moves or the option count changes. An index of -1
    // leaves the scroll position alone.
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
        // Items are keyed by option value, so values must be unique across all sections; LazyRow
        // throws on duplicate keys.
        items(allOptions, key = { it.value }) { option ->
            StatusPill(
                option = option,
                activeSections = activeSections,
                onSections = onSections,
                showChevron = showCounts,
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
 * This gives null when the key is absent or not a usable string, and billCategoryOf then maps that
 * null to OTHER.
 */
fun billCategoryValue(card: Card): String? = card.bodyString("category")

/** The category chip text: the card's `category_label` if present, otherwise the capitalised value. */
internal fun categoryChipText(card: Card, value: String): String =
    card.bodyString("category_label") ?: value.trim().replaceFirstChar { it.uppercase() }

/**
 * Only non-blank JSON strings count. Numbers, booleans, JSON null, objects, arrays and blank text
 * all give null.
 */
private fun Card.bodyString(key: String): String? =
    (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/**
 * The icon + accent palette for a [BillCategory].
 */
internal fun BillCategory.look(): CategoryLook = when (this) {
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
    // OTHER uses the shared neutral palette for its last two colours instead of category-specific
    // ones.
    BillCategory.OTHER -> CategoryLook(
        Icons.Outlined.Receipt,
        Color(0xFFB6C0D2), Color(0xFF1E2636), BillsColors.neutralContainer,
        BillsColors.neutral,
    )
}

/** Status-row colours derived from the bill/breakdown state words with a lifecycle fallback. */
private fun statusLook(word: String, stage: String?): StatusLook {
    // A known status word always wins over the stage. The word is trimmed and lowercased, but the
    // stage is matched exactly as given.
    STATUS_WORD_LOOKS[word.trim().lowercase()]?.let { return it }
    // A null or unlisted stage falls through to the neutral look.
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
