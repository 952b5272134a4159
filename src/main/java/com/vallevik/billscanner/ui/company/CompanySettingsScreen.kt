/*
 * Screen for the company's single card, with a view model built on the container's aoa. It
 * collects four flows: the card, a loading flag, the id of the busy action and a pending message.
 * The card is drawn by CardView, which sends its actions to vm::act. Each message is shown once as
 * a snackbar and then acknowledged back to the view model.
 */
package com.vallevik.billscanner.ui.company

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.CardView

/** The company's own card: its settings shown and changed through the card's actions. */
@Composable
fun CompanySettingsScreen(onBack: () -> Unit) {
    val container = appContainer()
    // The factory runs only when no view model exists yet for this owner; later compositions reuse
    // the same one.
    val vm = viewModel { CompanySettingsViewModel(container.aoa) }
    val card by vm.card.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // Passed to CardView as busyActionId to mark the action in progress.
    val busy by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val host = remember { SnackbarHostState() }
    // Keyed on the message, so each new message restarts the effect. showSnackbar suspends until
    // the snackbar is dismissed or times out, and only then is messageShown called.
    LaunchedEffect(message) {
        message?.let {
            host.showSnackbar(it)
            vm.messageShown()
        }
    }

    Scaffold(topBar = { BackTopBar("Company settings", onBack) }, snackbarHost = { SnackbarHost(host) }) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // A local copy lets the delegated state smart-cast to non-null inside the branch.
            val shown = card
            // The card wins even while loading, so a reload keeps the last card on screen. The
            // spinner appears only when there is no card, and otherwise the empty state offers a
            // retry.
            when {
                shown != null -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // onOpenSource does nothing, so source links on this card have no effect here.
                    CardView(shown, vm::act, onOpenSource = {}, busyActionId = busy)
                }
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "No company settings to show.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(onClick = vm::load, modifier = Modifier.padding(top = 12.dp)) { Text("Retry") }
                }
            }
        }
    }
}
