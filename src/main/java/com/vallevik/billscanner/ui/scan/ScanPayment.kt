package com.vallevik.billscanner.ui.scan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.data.upload.UploadQueue

/**
 * A row showing the bill's paid choice; tapping it opens the sheet to change it.
 * Shows nothing when there is no payment default.
 */
@Composable
fun ScanPaymentRow(
    default: PaymentDefault?,
    chosen: UploadQueue.PaymentChoice?,
    onChoose: (UploadQueue.PaymentChoice?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return comes before any remembered state, so no row and no sheet are composed
    // without a default. If the default later becomes null, the open flag is dropped with the rest
    // of the row.
    if (default == null) return

    // The open flag uses remember, not rememberSaveable, so it survives recomposition but resets
    // to closed when the activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    Surface(
        modifier.fillMaxWidth().testTag(SCAN_PAYMENT_ROW_TAG),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Paid?",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null choice means the company's usual applies, so the default's label is
                // shown. A staff choice with claimant "Sam" reads "Paid · by Sam".
                Text(
                    chosen?.let(::choiceWords) ?: default.label,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }

    // The sheet exists only while open. Dismissing it closes it without calling onChoose. Picking
    // an option forwards the pick first and then closes the sheet.
    if (expanded) {
        ScanPaymentSheet(
            paymentDefault = default,
            choice = chosen,
            onDismiss = { expanded = false },
            onChoose = { picked ->
                onChoose(picked)
                expanded = false
            },
        )
    }
}

/** The choice in words, as the row shows it. */
fun choiceWords(choice: UploadQueue.PaymentChoice): String = when {
    // Any status other than the exact string "PAID" reads as Unpaid, including unexpected values.
    choice.status != "PAID" -> "Unpaid"
    // A null or blank claimant falls back to "me". With status "PAID", any paidBy other than
    // "staff" falls to the company branch.
    choice.paidBy == "staff" -> "Paid \u00b7 by ${choice.claimant?.takeIf(String::isNotBlank) ?: "me"}"
    else -> "Paid \u00b7 by the company"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScanPaymentSheet(
    paymentDefault: PaymentDefault,
    choice: UploadQueue.PaymentChoice?,
    onDismiss: () -> Unit,
    onChoose: (UploadQueue.PaymentChoice?) -> Unit,
) {
    // The typed name is seeded from the current choice when the sheet is composed. Because the
    // sheet leaves composition on close, reopening it reseeds the name and discards an unsent
    // edit.
    var claimant by remember { mutableStateOf(choice?.claimant ?: "") }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                .testTag(SCAN_PAYMENT_SHEET_TAG),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Paid?",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 6.dp),
            )

            // Picking this sends null, which clears any explicit choice. This radio is selected
            // exactly when no choice is held.
            Choice("The company's usual \u2014 ${paymentDefault.label}", choice == null) { onChoose(null) }
            Choice("Unpaid", choice?.status == "UNPAID") { onChoose(UploadQueue.PaymentChoice("UNPAID")) }
            // The company option copies the default's method into the choice, so that method is
            // sent whatever was picked before.
            Choice(
                "Paid \u00b7 by the company",
                choice?.status == "PAID" && choice.paidBy == "company",
            ) { onChoose(UploadQueue.PaymentChoice("PAID", "company", paymentDefault.method)) }
            // This radio is selected only when the held choice is already a staff payment. Tapping
            // it sends nothing, so it stays unselected until the button below is used.
            Choice(
                "Paid \u00b7 by me, to be paid back",
                choice?.status == "PAID" && choice.paidBy == "staff",
            ) {
                // Nothing to set until a name is typed; the button below sets it.
            }

            OutlinedTextField(
                value = claimant,
                onValueChange = { claimant = it },
                label = { Text("Who paid") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 40.dp, top = 2.dp, bottom = 4.dp),
            )

            // The button stays disabled until the name has a non-blank character. It sends the
            // trimmed name, so " Sam " is stored as "Sam", together with the default's method.
            TextButton(
                onClick = {
                    onChoose(UploadQueue.PaymentChoice("PAID", "staff", paymentDefault.method, claimant.trim()))
                },
                enabled = claimant.isNotBlank(),
                modifier = Modifier.padding(start = 32.dp),
            ) {
                // The label mirrors what will be sent, trimmed the same way as the value.
                Text(if (claimant.isBlank()) "Say who paid it" else "Paid by ${claimant.trim()}")
            }
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row and its radio button run the same onClick, so tapping either selects the
    // option. The minimum height of 48 dp keeps the touch target usable.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * These tags let UI tests find the row and the open sheet. Changing them breaks any test that
 * looks them up.
 */
const val SCAN_PAYMENT_ROW_TAG = "scan-payment-row"
const val SCAN_PAYMENT_SHEET_TAG = "scan-payment-sheet"
