/*
 * Shows the server's exports as a list with a loading spinner, an error with a retry button, an
 * empty notice and one row per card. ServerExportsRoute builds a keyed FeedViewModel, collects its
 * exports state and message flows, and passes the state to ServerExportsScreen. Its open and share
 * callbacks parse each card's FileLinkBody and hand the url, filename and media type to the model
 * together with the container's downloads. Cards of type "odoo_export" get a row listing only
 * bills with a non-blank error, and every other card gets a tappable row with its own share
 * button. The screen asks for one refresh itself while the state has not loaded yet.
 */
package com.vallevik.billscanner.ui.feed

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.model.OdooExportBody
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.cardShape
import com.vallevik.billscanner.ui.cards.humanTimestamp

/**
 * Tests look up the share button, the Odoo rows and the list by these tags, so renaming a tag
 * breaks those lookups.
 */
internal const val EXPORT_SHARE_TAG = "export-share"
internal const val ODOO_SEND_ROW_TAG = "odoo-send-row"
internal const val EXPORTS_LIST_TAG = "exports-list"

/** The exports sub-screen: a fetched list of the server's exports, each with Open + Share
 *  actions; Odoo export cards list the bills that carry an error. */
@Composable
fun ServerExportsScreen(
    state: TabState,
    onBack: () -> Unit,
    onOpen: (Card) -> Unit,
    onShare: (Card) -> Unit,
    onRefresh: () -> Unit,
) {
    // One fetch the first time the screen is shown, unless the state is already loaded.
    LaunchedEffect(state.loadedOnce) {
        // The effect runs on first composition and again whenever loadedOnce changes. Once
        // loadedOnce turns true the body does nothing, but if the state goes back to not loaded,
        // another refresh is requested.
        if (!state.loadedOnce) onRefresh()
    }
    Scaffold(
        topBar = { BackTopBar(title = "Exports", onBack = onBack) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag(EXPORTS_LIST_TAG),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The spinner, the error and the empty notice are separate items with separate checks.
            // A refresh that is still loading while an error is set shows both, and the cards
            // still list below them.
            if (state.loading) {
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
            state.error?.let { error ->
                item {
                    Column {
                        Text(
                            text = error,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                        TextButton(onClick = onRefresh) { Text("Retry") }
                    }
                }
            }
            // Requiring loadedOnce keeps "No exports yet." hidden before the first fetch finishes.
            // Requiring no error keeps it from appearing together with the error text.
            if (state.loadedOnce && state.cards.isEmpty() && state.error == null) {
                item {
                    Text(
                        text = "No exports yet.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Rows are keyed by card id, and LazyColumn throws if two cards share an id, so ids in
            // state.cards must be unique.
            items(state.cards, key = { it.id }) { card ->
                if (card.type == "odoo_export") {
                    OdooSendRow(card)
                } else {
                    ServerExportRow(
                        card = card,
                        onOpen = { onOpen(card) },
                        onShare = { onShare(card) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ServerExportRow(
    card: Card,
    onOpen: () -> Unit,
    onShare: () -> Unit,
) {
    // Keyed on updatedAt as well, like the Odoo row below, so an update to the same card's body
    // re-parses it here.
    val body = remember(card.id, card.updatedAt) { card.bodyOrNull(FileLinkBody.serializer()) }
    ElevatedCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = cardShape,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back to card.title when the body does not parse or its filename
                // is blank. For example, a filename of "" shows the card's title instead.
                Text(
                    text = body?.filename?.ifBlank { null } ?: card.title,
                    style = MaterialTheme.typography.titleSmall,
                )
                // When the card has no subtitle, the row shows when the card was last updated.
                Text(
                    text = card.subtitle ?: humanTimestamp(card.updatedAt),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Share sits beside the row's tap target, as its own action.
            IconButton(onClick = onShare, modifier = Modifier.testTag(EXPORT_SHARE_TAG)) {
                Icon(
                    Icons.Default.Share,
                    contentDescription = "Share ${body?.filename ?: card.title}",
                )
            }
        }
    }
}

@Composable
private fun OdooSendRow(card: Card) {
    // If the body does not parse as OdooExportBody, it is null and the card shows only its title
    // and subtitle.
    val body = remember(card.id, card.updatedAt) { card.bodyOrNull(OdooExportBody.serializer()) }
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(ODOO_SEND_ROW_TAG),
        shape = cardShape,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(text = card.title, style = MaterialTheme.typography.titleSmall)
            Text(
                text = card.subtitle ?: humanTimestamp(card.updatedAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A null body yields an empty list, so nothing is listed. The filter drops bills whose
            // error is null, empty or whitespace, so a bill with error "  " is not shown.
            val bills = body?.bills.orEmpty()
            bills
                .filter { !it.error.isNullOrBlank() }
                .forEach { bill ->
                    Text(
                        text = bill.vendor.ifBlank { bill.cardId },
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // orEmpty only satisfies the type, since the filter above already removed null
                    // errors. The line above it shows the vendor, or the bill's cardId when the
                    // vendor is blank.
                    Text(
                        text = bill.error.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
        }
    }
}

/** The entry point: owns the view model, shows its messages as toasts, and adapts
 *  card taps to the open/share file flows. */
@Composable
fun ServerExportsRoute(onBack: () -> Unit) {
    val container = appContainer()
    // Named key keeps this screen's view model instance separate from other screens'.
    val model: FeedViewModel = viewModel(key = "server-exports") {
        FeedViewModel(
            container.aoa,
            null,
            container.uploads,
        )
    }
    val state by model.exports.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on the message, so each new non-null value shows one long toast. The model is then
    // told the message was shown.
    LaunchedEffect(message) {
        message?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            model.messageShown()
        }
    }
    // The callbacks parse the card body again rather than reusing the row's parsed copy. A card
    // whose body does not parse, or whose url is blank, does nothing when opened or shared, and
    // shows no message. Odoo rows have no click or share action, so these callbacks only ever
    // receive cards from file-link rows.
    ServerExportsScreen(
        state = state,
        onBack = onBack,
        onOpen = { card ->
            card.bodyOrNull(FileLinkBody.serializer())?.takeIf { it.url.isNotBlank() }?.let {
                model.openExport(it.url, it.filename, it.mediaType, container.downloads)
            }
        },
        onShare = { card ->
            card.bodyOrNull(FileLinkBody.serializer())?.takeIf { it.url.isNotBlank() }?.let {
                model.shareExport(it.url, it.filename, it.mediaType, container.downloads)
            }
        },
        onRefresh = model::refreshExportsNow,
    )
}
