/*
 * Draws a bill in a feed using Jetpack Compose: the card summary, the detail shown under it, a
 * source footer, and the category icon. BillCard defines each piece of the card once as a local
 * composable lambda. It then places those pieces in either a single row or a stacked column with a
 * wrapping row, choosing by the available width divided by the font scale. BillExpandedDetail and
 * NonExpandableSourceFooter both pair each image URI with the page text at the same index and pass
 * the result to BillSourceViewer. The variant from LocalBillFeedback decides which sources are
 * shown, and all card colours come from the ColorPack passed in.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content pieces are built once as lambdas so that both layout branches below show identical
 * content and differ only in placement and spacing. The expanded flag only changes the chevron
 * glyph.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BillCard(
    tintIndex: Int,
    billDateLine: String,
    tin: String,
    amount: String,
    category: CategoryChipMeta?,
    isRecurring: Boolean,
    card: Color,
    border: Color,
    pack: ColorPack,
    merchantFull: String,
    gstLine: String,
    documentPending: Boolean,
    billNumber: String,
    hsn: String,
    gstRate: String,
    expanded: Boolean,
) {
    val merchantPlainStyle =
        MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium)
    // BillCategoryIcon draws a bare 28dp glyph whenever iconSize is 34dp or less, so with this
    // value the circled-background branch is not taken and iconBg goes unused.
    val iconSize = 34.dp
    val iconBg = pack.iconBackground
    val iconTint = pack.iconForeground

    val categoryIcon: @Composable () -> Unit = {
        BillCategoryIcon(category, iconSize, iconTint, iconBg, pack)
    }
    // The gap appears only when a category exists, because BillCategoryIcon draws nothing for a
    // null category, so no empty gap is left before the title.
    val iconGap: @Composable () -> Unit = {
        if (category != null) Spacer(Modifier.width(10.dp))
    }
    val titleBlock: @Composable (Modifier) -> Unit = { modifier ->
        MerchantTitleWhenExpanded(
            merchant = merchantFull,
            tin = tin,
            documentPending = documentPending,
            maxLines = 2,
            primaryStyle = merchantPlainStyle,
            modifier = modifier.fillMaxWidth(),
            showTin = true,
            normalizeCase = true,
            fixedPrimaryLineHeightSp = 22f,
        )
    }
    // Each line is emitted only when it is non-blank. If both are blank nothing is emitted, and
    // the spacedBy column adds no gap for them.
    val gstAndDate: @Composable () -> Unit = {
        if (gstLine.isNotBlank()) {
            Text(
                gstLine,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal),
                color = pack.onCard,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (billDateLine.isNotBlank()) {
            Text(
                billDateLine,
                style = MaterialTheme.typography.labelSmall,
                color = pack.onCard,
                maxLines = 3,
                minLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The separator is added only when the builder already holds text. For example, bill "A12",
    // blank HSN and rate "18%" give "Bill A12 · GST 18%". A blank bill number with HSN "9983"
    // gives "HSN 9983" with no leading dot. If all three are blank, no Text is emitted.
    val meta: @Composable (Modifier) -> Unit = { modifier ->
        if (billNumber.isNotBlank() || hsn.isNotBlank() || gstRate.isNotBlank()) {
            val rateNote =
                if (gstRate.isNotBlank()) "GST $gstRate" else ""
            Text(
                buildString {
                    if (billNumber.isNotBlank()) append("Bill ")
                    if (billNumber.isNotBlank()) append(billNumber)
                    if (hsn.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append("HSN $hsn")
                    }
                    if (rateNote.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append(rateNote)
                    }
                },
                modifier = modifier,
                style = MaterialTheme.typography.labelSmall,
                color = pack.onCard,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    val amountText: @Composable () -> Unit = {
        Text(
            amount,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            color = pack.amountColor,
        )
    }
    // When wide is false, the chip uses its compact form and the recurring icon shrinks from 18dp
    // to 15dp, with its start padding going from 6dp to 4dp. A null category still shows a chip
    // labelled "Uncategorised".
    val categoryChipRow: @Composable (Boolean) -> Unit = { wide ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            CategoryChip(
                label = category?.label ?: "Uncategorised",
                accent = pack.chipForeground,
                compactForReading = !wide,
                backgroundColor = pack.chipBackground,
            )
            if (isRecurring) {
                Icon(
                    Icons.Filled.Autorenew,
                    contentDescription = "Possible fixed bill",
                    modifier = Modifier
                        .padding(start = if (wide) 6.dp else 4.dp)
                        .size(if (wide) 18.dp else 15.dp),
                    tint = pack.amountColor.copy(alpha = 0.75f),
                )
            }
        }
    }
    // The arrow points down when expanded and right otherwise. It has no content description, so
    // it is decorative to accessibility services.
    val chevron: @Composable () -> Unit = {
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = pack.amountColor.copy(alpha = 0.5f),
        )
    }

    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
        // Available width, scaled down by the user's font scale.
        val fs = LocalDensity.current.fontScale
        // Dividing by the font scale makes large text reach the narrower layouts sooner. A 600dp
        // width at font scale 1.3 gives about 461dp, which selects the stacked layout, while the
        // same width at scale 1.0 keeps the single row.
        val cw = maxWidth / fs
        val layoutW = cw
        // At 520dp or more, everything sits on one row. The title column takes all leftover width
        // through weight(1f), and the amount and chip stack right-aligned before the chevron.
        if (layoutW >= 520.dp) {
            Row(
                Modifier.fillMaxWidth().padding(start = 2.dp, end = 6.dp, top = 12.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                categoryIcon()
                iconGap()
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    titleBlock(Modifier)
                    gstAndDate()
                    meta(Modifier)
                }
                Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                    amountText()
                    categoryChipRow(true)
                }
                chevron()
            }
        } else {
            // Below 520dp, the icon, title and chevron form the top row, and the amount and chip
            // move to a second row underneath.
            Column(
                Modifier.fillMaxWidth().padding(start = 2.dp, end = 6.dp, top = 8.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    categoryIcon()
                    // Below 300dp the icon gap is dropped and the chip goes compact. At 280dp, for
                    // example, the icon touches the title column directly.
                    if (layoutW >= 300.dp) iconGap()
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        titleBlock(Modifier)
                        gstAndDate()
                        meta(Modifier)
                    }
                    chevron()
                }
                // FlowRow spreads the amount and chip apart with SpaceBetween, and it wraps the
                // chip onto its own line when the two do not fit side by side.
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = 6.dp, end = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    amountText()
                    categoryChipRow(layoutW >= 300.dp)
                }
            }
        }
    }
}

/**
 * Builds the detail section top to bottom: an account statement panel for credit-card or bank
 * bills, the parsed invoice fields when any exist, then a Source heading with a viewer chosen by
 * the feedback variant.
 */
@Composable
private fun BillExpandedDetail(
    imageUris: List<String>,
    sourceSms: String?,
    smsCaptureAtMillis: Long,
    smsFetchAtMillis: Long,
    bill: StoredBillEntity,
) {
    // URIs without a matching page text get an empty string, and page texts beyond the last URI
    // are ignored. The keys make the list rebuild only when the URIs or page texts change.
    val imgPairs = remember(imageUris, bill.pageTexts) {
        imageUris.mapIndexed { i, u -> u to bill.pageTexts.getOrNull(i).orEmpty() }
    }

    // Parsing runs again only when pageTexts or fullText change. A null result hides the whole
    // "Extracted fields" block through the let below.
    val invoiceLines = remember(bill.pageTexts, bill.fullText) {
        parseInvoiceFields(bill).toBillFieldRowItemsOrNull()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .padding(bottom = 8.dp),
    ) {
        // Account types other than these two get no panel and no spacer.
        when (bill.accountType) {
            AccountTypes.CREDIT_CARD -> {
                CreditCardStatementPanel(bill = bill)
                Spacer(Modifier.height(8.dp))
            }
            AccountTypes.BANK -> {
                BankAccountStatementPanel(bill = bill)
                Spacer(Modifier.height(8.dp))
            }
            else -> Unit
        }

        invoiceLines?.let { rows ->
            Text(
                "Extracted fields",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            BillFieldRows(items = rows, dense = true)
        }

        Spacer(Modifier.height(4.dp))
        Text(
            "Source",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        val fb = LocalBillFeedback.current
        // With no feedback provider, the viewer receives both the images and the SMS text, with
        // its other options left at their defaults.
        if (fb == null) {
            BillSourceViewer(imagePairs = imgPairs, rawText = sourceSms)
        } else {
            // A link counts only when the SMS text is non-blank and both timestamps are positive.
            val smsLinked =
                !sourceSms.isNullOrBlank() &&
                    smsCaptureAtMillis > 0L &&
                    smsFetchAtMillis > 0L
            when (fb.variant) {
                // The image pipeline shows pages only. The SMS text is withheld by passing null.
                BillFeedbackVariant.IMAGE_PIPELINE -> BillSourceViewer(imagePairs = imgPairs, rawText = null)
                // The SMS pipeline shows no images. Its timing rows need the link to be visible,
                // sourceSms to be non-null (blank text still passes) and both timestamps to be
                // positive. The same flag hides both the open link and the parsed footer.
                BillFeedbackVariant.SMS_PIPELINE ->
                    BillSourceViewer(
                        imagePairs = emptyList(),
                        rawText = sourceSms,
                        smsTimingFooter = null,
                        hideOpenSmsLink = fb.hideOpenSmsLink,
                        hideSmsParsedFooter = fb.hideOpenSmsLink,
                        smsTimingAbsoluteRows =
                            if (!fb.hideOpenSmsLink &&
                                sourceSms != null &&
                                smsCaptureAtMillis > 0L &&
                                smsFetchAtMillis > 0L
                            ) {
                                listOf(
                                    "Notification received" to smsCaptureAtMillis,
                                    "App fetched" to smsFetchAtMillis,
                                )
                            } else {
                                null
                            },
                    )
                BillFeedbackVariant.COMBINED_SMS_AND_IMAGE ->
                    BillSourceViewer(
                        imagePairs = imgPairs,
                        rawText = sourceSms,
                        smsTimingFooter =
                            when {
                                fb.hideOpenSmsLink ->
                                    if (sourceSms.isNullOrBlank()) "SMS · alert unavailable"
                                    else "SMS · stored alert text"
                                smsLinked ->
                                    "SMS linked to alert"
                                !sourceSms.isNullOrBlank() ->
                                    "SMS linked to alert"
                                else -> "No linked alert captured for this bill."
                            },
                        hideOpenSmsLink = fb.hideOpenSmsLink,
                        hideSmsParsedFooter = fb.hideOpenSmsLink,
                        smsTimingAbsoluteRows =
                            if (!fb.hideOpenSmsLink && smsLinked && !sourceSms.isNullOrBlank()) {
                                listOf(
                                    "Notification received" to smsCaptureAtMillis,
                                    "App fetched" to smsFetchAtMillis,
                                )
                            } else {
                                null
                            },
                    )
                // In this variant the Source heading stays and a zero-height spacer takes the
                // viewer's place.
                BillFeedbackVariant.BLANK_ANALYSIS -> Spacer(Modifier.height(0.dp))
            }
        }
    }
}

/**
 * Unlike BillExpandedDetail, this footer ignores hideOpenSmsLink and always passes the SMS text.
 * Timing rows appear whenever both timestamps are positive, even when there is no SMS text.
 */
@Composable
private fun NonExpandableSourceFooter(
    bill: StoredBillEntity,
    imageUris: List<String>,
    sourceSms: String?,
    smsCaptureMs: Long,
    smsFetchMs: Long,
) {
    val fb = LocalBillFeedback.current
    // fb is a remember key, so a change of variant rebuilds the pairs. Only the SMS pipeline drops
    // the images.
    val imgPairs = remember(imageUris, bill.pageTexts, fb) {
        when {
            fb?.variant == BillFeedbackVariant.SMS_PIPELINE -> emptyList()
            else -> imageUris.mapIndexed { i, u -> u to bill.pageTexts.getOrNull(i).orEmpty() }
        }
    }
    BillSourceViewer(
        imagePairs = imgPairs,
        rawText = sourceSms,
        smsTimingAbsoluteRows =
            if (smsCaptureMs > 0L && smsFetchMs > 0L) {
                listOf(
                    "Notification received" to smsCaptureMs,
                    "App fetched" to smsFetchMs,
                )
            } else {
                null
            },
    )
}

/**
 * Draws nothing for a null category. At iconSize 34dp or less it draws a bare 28dp glyph, while
 * 40dp, for example, gives a 40dp tinted circle with a 20dp glyph centred in it.
 */
@Composable
private fun BillCategoryIcon(
    category: CategoryChipMeta?,
    iconSize: Dp,
    iconTint: Color,
    iconBg: Color,
    pack: ColorPack,
) {
    if (category == null) return
    if (iconSize <= 34.dp) {
        // Plain glyph only, without a background circle.
        Icon(
            category.icon,
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.size(28.dp),
        )
    } else {
        Box(
            Modifier.size(iconSize).clip(CircleShape).background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                category.icon,
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
