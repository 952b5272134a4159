/*
 * Shows the app's start screen, a scrollable column of clickable tiles that each call back into
 * navigation, under a title taken from the current company. A plain placeholder screen with a back
 * bar stands in for tasks that are not built yet.
 */
package com.vallevik.billscanner.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer

/** The dashboard: one tile per task, titled with the current company. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenFeed: () -> Unit,
    onAskBills: () -> Unit,
    onCosts: () -> Unit,
    onReports: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPeople: () -> Unit,
) {
    // Collected with the lifecycle, so the title follows company switches while the screen is
    // visible.
    val company by appContainer().aoa.session.company.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(company?.name ?: "BillScanner") },
                actions = { TextButton(onClick = onOpenSettings) { Text("Settings") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tile order here is the on-screen order, from top to bottom. Each tile only forwards
            // its click to the callback passed in.
            HomeTile("Bills", "Scan, check and approve bills", onOpenFeed)
            HomeTile("Ask", "Ask about the books", onAskBills)
            HomeTile("Costs", "Where the money goes", onCosts)
            HomeTile("Reports", "Summaries for a period", onReports)
            HomeTile("People", "Staff and their changes", onOpenPeople)
        }
    }
}

/**
 * The whole card is the click target, not just its text.
 */
@Composable
private fun HomeTile(title: String, subtitle: String, onClick: () -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A placeholder for a task that is not in this version yet. */
@Composable
fun ComingNextScreen(title: String, onBack: () -> Unit) {
    // Back goes through the caller's callback. The body is a single centred label.
    Scaffold(topBar = { BackTopBar(title, onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Text("Coming next", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
