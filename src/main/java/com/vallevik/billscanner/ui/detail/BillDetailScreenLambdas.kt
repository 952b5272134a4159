/*
 * Keeps the fixed composable lambdas for the bill detail screen's icon, button labels,
 * confirm-dialog texts and unread-bill notice. Each one is a val on a single object, so it is
 * created once and every use passes the same lambda instance.
 */
package com.vallevik.billscanner.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Hoisted composable lambdas for [BillDetailScreen].
 */
internal object BillDetailScreenLambdas {
    /**
     * The contentDescription names the action for screen readers, because the icon shows no text
     * of its own.
     */
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = "Delete bill") }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
     * passed straight in as button content.
     */
    val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

    /**
     * The plain () -> Unit lambdas fit title and text slots, while the RowScope ones below fit
     * button slots.
     */
    val saveChangesQuestion: @Composable () -> Unit = { Text("Save your changes?") }
    val unsavedEditsMessage: @Composable () -> Unit = { Text("You edited this bill but haven't saved.") }
    val saveTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }
    val discardButtonLabel: @Composable RowScope.() -> Unit = { Text("Discard") }
    val keepEditingButtonLabel: @Composable RowScope.() -> Unit = { Text("Keep editing") }

    val deleteBillQuestion: @Composable () -> Unit = { Text("Delete this bill?") }
    val deleteBillWarning: @Composable () -> Unit = {
        Text("The bill, its image, items and corrections will be removed. This can't be undone.")
    }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete") }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val openOriginalButtonLabel: @Composable RowScope.() -> Unit = { Text("Open original") }
    val notDuplicateButtonLabel: @Composable RowScope.() -> Unit = { Text("Not a duplicate") }
    val deleteCopyButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete this copy") }

    /**
     * The ColumnScope receiver lets this fill a column-scoped slot such as a card's content. The
     * inner Column adds 12dp padding and 4dp gaps between its start-aligned title and body.
     */
    val unreadBillCard: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Never finished reading", style = MaterialTheme.typography.titleSmall)
            Text(
                text = "This bill was still being read when the app moved to the server. " +
                    "Fill in the fields below and tap Save, or scan it again to send it.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * The last two labels follow the same RowScope button-label pattern as the ones above.
     */
    val removeButtonLabel: @Composable RowScope.() -> Unit = { Text("Remove") }
    val addItemButtonLabel: @Composable RowScope.() -> Unit = { Text("Add item") }
}
