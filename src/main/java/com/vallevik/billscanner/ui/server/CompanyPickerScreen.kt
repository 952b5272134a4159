/*
 * Lists the companies held in ServerViewModel's state and moves on through onChosen once the user
 * picks one. The company selected when the screen first composes is remembered. Tapping a
 * different company goes through model.choose, and the LaunchedEffect then reacts to the changed
 * company flow and calls onChosen. A spinner shows while state.checking is true; after checking,
 * an empty list shows a message with buttons to retry through model.check or open settings.
 */
package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.cardShape

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyPickerScreen(
    onChosen: () -> Unit,
    onSettings: () -> Unit,
) {
    val container = appContainer()
    // The factory lambda runs only when no ServerViewModel exists yet for this owner, so later
    // recompositions reuse the same model.
    val model: ServerViewModel = viewModel {
        ServerViewModel(container.aoa, container.serverSettings)
    }
    val state by model.state.collectAsStateWithLifecycle()
    val chosen by model.company.collectAsStateWithLifecycle()

    // Move on once a company other than the one selected on arrival gets chosen.
    val initiallySelected = remember { chosen }
    // The effect restarts on every change of chosen; the null check means clearing the selection
    // never navigates.
    LaunchedEffect(chosen) {
        if (chosen != null && chosen != initiallySelected) onChosen()
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Choose company") }) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.checking) {
                CircularProgressIndicator()
            }
            state.companies.forEach { company ->
                ElevatedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Picking the company that was already selected would not change
                            // chosen, so the effect would never fire; calling onChosen directly
                            // covers that case, matched by id.
                            if (company.id == initiallySelected?.id) onChosen()
                            else model.choose(company)
                        },
                    shape = cardShape,
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(company.name, style = MaterialTheme.typography.titleMedium)
                        // When roleName is null the raw role is shown instead.
                        Text(
                            text = "${company.roleName ?: company.role} · ${company.baseCurrency} · ${company.timezone}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            when {
                // While checking, nothing extra is drawn, so the empty-list message cannot appear
                // during a load.
                state.checking -> Unit
                state.companies.isEmpty() -> {
                    // A reported error replaces the generic hint.
                    Text(
                        text = state.error ?: "No companies came back. Check the server address and sign in.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(onClick = model::check) { Text("Try again") }
                    OutlinedButton(onClick = onSettings) { Text("Change address or sign in") }
                }
            }
        }
    }
}
