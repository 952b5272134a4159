package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody

/** Test tag of the read-by explainer dialog's content. */
public const val READ_BY_DIALOG_TAG: String = "read-by-dialog"
/**
 * Test tag on the why line, present only when `whyLine` returns text.
 */
public const val READ_BY_WHY_TAG: String = "read-by-why"

/**
 * Renders the `read_by` badge — e.g. "P↑" or "L1" — as a chip that, when tapped, opens an
 * explainer that states which model read this bill and why a paid model was used when it was.
 *
 * [by] is null for a bill with no `read_by`: nothing renders, and neither does a blank badge.
 * [by.badge] is always shown verbatim. The definition comes from `by.label` when present and the
 * "why" from `by.reason_text` / `by.reason` when present; otherwise both fall back to client-side
 * text ([badgeMeaning], a generic "why"). [compact] shrinks the chip.
 */
@Composable
public fun ReadByBadge(
    by: BillSummaryBody.ReadBy?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // A blank badge is treated like a missing one, so no empty chip is drawn and no dialog can
    // open.
    if (by == null || by.badge.isBlank()) return
    var showWhy by remember { mutableStateOf(false) }
    // Colours match the exact badge string, so a badge with any other spelling falls through to
    // the last pair.
    val (container, content) = badgeColors(by.badge)
    Surface(
        modifier = modifier.clickable(
            onClickLabel = "Why this bill was read this way",
            role = Role.Button,
        ) { showWhy = true },
        shape = RoundedCornerShape(8.dp),
        color = container,
        contentColor = content,
    ) {
        Text(
            text = by.badge,
            modifier = Modifier.padding(
                horizontal = if (compact) 6.dp else 8.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
        )
    }
    // OK and an outside dismiss both clear the flag. The flag lives in `remember`, so it resets if
    // the chip leaves composition.
    if (showWhy) ReadByDialog(by = by, onDismiss = { showWhy = false })
}

@Composable
private fun ReadByDialog(by: BillSummaryBody.ReadBy, onDismiss: () -> Unit) {
    // The dialog repeats the badge in its title so the chip's text stays in view.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Read by ${by.badge}") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .testTag(READ_BY_DIALOG_TAG),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The why line comes first, then the meaning, then the model, and each of the
                // first two may be absent.
                val why = whyLine(by)
                if (why != null) {
                    Text(
                        text = why,
                        modifier = Modifier.testTag(READ_BY_WHY_TAG),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // A blank label counts as missing. "L1", "L2" and unknown badges have no fallback
                // meaning, so with no label this line is skipped.
                val meaning = by.label?.takeIf { it.isNotBlank() } ?: badgeMeaning(by.badge)
                if (meaning != null) {
                    Text(
                        text = meaning,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "Model",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The Model row always renders; a blank model name gets this fixed line
                    // instead of an empty row.
                    Text(by.model.takeIf { it.isNotBlank() } ?: "The server did not name a model for this read.")
                }
            }
        },
    )
}

/**
 * The "why": the server-written line when present, else the server's reason code. For a paid read
 * with neither, a plain line that nothing more is recorded; for other badges, nothing.
 */
private fun whyLine(by: BillSummaryBody.ReadBy): String? {
    by.reasonText?.takeIf { it.isNotBlank() }?.let { return it }
    by.reason?.takeIf { it.isNotBlank() }?.let { return "The server's reason: $it" }
    // Only the paid badges get a fallback "why"; "L", "L1", "L2" and unknown badges show no why
    // line at all.
    return when (by.badge) {
        "P", "P↑" -> "This card does not say why a paid model read it."
        else -> null
    }
}

/** The fallback one-liner for a P↑/P/L badge when the card carries no `label`. */
private fun badgeMeaning(badge: String): String? = when (badge) {
    "P↑" -> "The local model read it first; a paid model was asked as well."
    "P" -> "A paid model read it. The local model was not tried."
    "L" -> "A local model on this server read it, and no paid model was used."
    else -> null
}

/** Container and content colour per badge. */
private fun badgeColors(badge: String): Pair<Color, Color> = when (badge) {
    "L1", "L" -> Color(0xFF12382A) to Color(0xFF6EE7B7)
    "L2" -> Color(0xFF1B2B4D) to Color(0xFF9DBBFF)
    "P", "P↑" -> Color(0xFF3A2A10) to Color(0xFFF5B544)
    else -> Color(0xFF2A3448) to Color(0xFFC4CDDD)
}
