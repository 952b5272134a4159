package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.vallevik.billscanner.aoa.model.Authorisation
import com.vallevik.billscanner.aoa.model.BillSummaryBody

/**
 * The audit journey — Scanned → Confirmed → Approved — who took each step and
 * when, any approval note, and the Odoo record the bill was sent to.
 * Renders nothing when the summary carries no trail.
 */
@Composable
fun BillTrailRows(trail: BillSummaryBody.Trail?, modifier: Modifier = Modifier) {
    if (trail == null) return
    Column(
        modifier = modifier.testTag(BILL_TRAIL_TAG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        KeyValueRow(label = "Scanned", value = trailStepText(trail.scanned))
        KeyValueRow(label = "Confirmed", value = trailStepText(trail.confirmed))
        KeyValueRow(label = "Approved", value = trailStepText(trail.approved))
        // A blank note shows nothing rather than an empty line.
        val note = trail.approved?.note?.takeIf { it.isNotBlank() }
        if (note != null) {
            Text(
                text = note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(APPROVED_NOTE_TAG),
            )
        }
        trail.odoo?.let { odoo ->
            KeyValueRow("Odoo record", value = odoo.moveId?.toString())
            KeyValueRow("Sent to Odoo", value = odoo.sentAt)
        }
    }
}

/**
 * The bill's read history — every attempt to read the bill: each model +
 * outcome, how long it took, and why. Renders nothing when the trail has
 * neither read attempts nor reads.
 */
@Composable
fun BillReadRows(trail: BillSummaryBody.Trail?, modifier: Modifier = Modifier) {
    // The section is hidden only when both counts are empty; reads can be listed while
    // readAttempts is 0.
    if (trail == null || (trail.readAttempts == 0 && trail.reads.isEmpty())) return
    Column(
        modifier = modifier.testTag(BILL_READS_TAG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val attempts = trail.readAttempts
        SectionLabel("Reads")
        // A zero attempt count is left out rather than shown as "0".
        if (attempts > 0) {
            KeyValueRow("Attempts", value = attempts.toString())
        }
        trail.reads.forEachIndexed { index, entry ->
            val timestamp = entry.at?.takeIf { it.isNotBlank() }?.let { humanTimestamp(it) }
            // An unlabelled read gets a tier · model · outcome row keyed by its
            // time (or "Read n"); a labelled read lists outcome, duration, model
            // and time, with the reason on a row beneath.
            val label = entry.label?.takeIf { it.isNotBlank() }
            if (label == null) {
                // The index is zero-based, so the first untimed read is labelled "Read 1".
                val fallback = timestamp ?: "Read ${index + 1}"
                val summary = listOfNotNull(
                    entry.tier?.takeIf { it.isNotBlank() },
                    entry.model?.takeIf { it.isNotBlank() },
                    entry.outcome?.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                KeyValueRow(fallback, value = summary)
            } else {
                val facts = listOfNotNull(
                    entry.outcome?.takeIf { it.isNotBlank() },
                    entry.tookText,
                    "stood".takeIf { entry.hasStood },
                    entry.model?.takeIf { it.isNotBlank() },
                    timestamp,
                ).joinToString(" · ")
                KeyValueRow(label, value = facts)
                // A non-blank reasonText wins; a blank one falls back to reason.
                val reason = entry.reasonText?.takeIf { it.isNotBlank() }
                    ?: entry.reason?.takeIf { it.isNotBlank() }
                // The empty label places the reason on its own row under the labelled read.
                if (reason != null) KeyValueRow("", value = reason)
            }
        }
    }
}

/** "Name · timestamp", or null if neither part is present. */
fun trailStepText(step: BillSummaryBody.Trail.Step?): String? {
    val by = step?.by?.takeIf { it.isNotBlank() }
    val at = step?.at?.takeIf { it.isNotBlank() }?.let { humanTimestamp(it) }
    // Gives null rather than "" when both parts are blank, e.g. by "" and at null.
    return listOfNotNull(by, at).joinToString(" · ").ifEmpty { null }
}

// Test tags so a test can target each section directly.
const val BILL_TRAIL_TAG = "bill-trail"

/** The approval note shown under the trail. */
const val APPROVED_NOTE_TAG = "trail-approved-note"

/** The trail's read history — every read attempt + its outcome. */
const val BILL_READS_TAG = "bill-reads"

/**
 * The signing record — which people have authorised the bill and who is being
 * waited on next. Renders nothing when the bill needs fewer than two
 * authorisations.
 */
@Composable
fun AuthorisationRows(authorisation: Authorisation?, modifier: Modifier = Modifier) {
    // A null record, or one needing a single authorisation, shows no section, so one-signer bills
    // carry no signing rows.
    if (authorisation == null || authorisation.required < 2) return
    Column(
        modifier = modifier.testTag(AUTHORISATION_TAG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sorted by level so rows read 1st, 2nd and so on whatever order the list arrives in;
        // entries sharing a level keep their original order.
        for (given in authorisation.given.sortedBy { it.level }) {
            // With neither name nor time the value falls back to "Yes", so a given level is still
            // shown as authorised.
            KeyValueRow(
                label = "Authorised (${ordinal(given.level)})",
                value = listOfNotNull(
                    given.by?.takeIf { it.isNotBlank() },
                    given.at?.takeIf { it.isNotBlank() }?.let { humanTimestamp(it) },
                ).joinToString(" · ").ifEmpty { "Yes" },
            )
        }
        // A null next means no further authorisation is awaited, so no waiting row appears.
        authorisation.next?.let { next ->
            KeyValueRow(
                label = "Waiting for",
                value = "the ${ordinal(next)} authorisation",
            )
        }
    }
}

/** 1 → "1st", 2 → "2nd", 3 → "3rd", 11 → "11th", 21 → "21st", n → "nth". */
private fun ordinal(level: Int): String = when {
    // 11, 12 and 13 take "th"; otherwise a last digit of 1, 2 or 3 picks "st", "nd" or "rd".
    level % 100 in 11..13 -> "${level}th"
    level % 10 == 1 -> "${level}st"
    level % 10 == 2 -> "${level}nd"
    level % 10 == 3 -> "${level}rd"
    else -> "${level}th"
}

// Test tag for the signing-record section.
const val AUTHORISATION_TAG = "bill-authorisation"
