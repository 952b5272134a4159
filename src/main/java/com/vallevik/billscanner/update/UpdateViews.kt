/*
 * Offers an app update, driven by an UpdateState value and an Updater. UpdateCard is the shared
 * piece: it takes the update info from the state and shows the version, any notes and a status
 * line for the current state. Its Update button starts updater.update in a coroutine and passes a
 * callback that starts activities from the current context. UpdateRequiredScreen wraps the card in
 * a full screen with no Later action, while UpdateFooter adds a Later action and navigation-bar
 * padding.
 */
package com.vallevik.billscanner.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * UI tests find the card, button and failure text by these tag strings, so renaming them breaks
 * any test that looks them up.
 */
const val UPDATE_BUTTON_TAG = "update-button"
const val UPDATE_CARD_TAG = "update-card"
const val UPDATE_FAILURE_TAG = "update-failure"

/** One obvious thing to do; says what is about to happen. Draws nothing when no update is known. */
@Composable
fun UpdateCard(
    state: UpdateState,
    updater: Updater,
    onLater: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Only these four states carry info. Any other state gives null, and the elvis return leaves
    // before anything is composed. A new state that carries info needs its own branch here, or the
    // card stays hidden.
    val info = when (state) {
        is UpdateState.Available -> state.info
        is UpdateState.Downloading -> state.info
        is UpdateState.Installing -> state.info
        is UpdateState.Failed -> state.info
        else -> null
    } ?: return

    // The context is read during composition so that the click lambda can later call startActivity
    // with the Intent the updater hands back.
    val context = LocalContext.current
    // This scope is cancelled when this call leaves composition. That includes a state change that
    // takes the early return above, which also cancels an update still running.
    val scope = rememberCoroutineScope()

    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag(UPDATE_CARD_TAG),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Version ${info.versionName} is ready",
                style = MaterialTheme.typography.titleMedium,
            )

            // Notes that are null, empty or only whitespace draw nothing, so no blank text row
            // appears.
            info.notes?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }

            // While downloading, an indeterminate progress indicator, not a percentage.
            when (state) {
                is UpdateState.Downloading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(
                        "Downloading and checking…",
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                is UpdateState.Installing -> Text(
                    if (state.needsPermission) {
                        "Allow BillScanner to install updates, then come back and press " +
                            "Update again."
                    } else {
                        "Checked. The installer is open: confirm there."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                is UpdateState.Failed -> Text(
                    text = "Not installed: ${state.reason}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag(UPDATE_FAILURE_TAG),
                )
                else -> Unit
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button is disabled only while downloading, so repeated taps can't start a
                // second download. In Installing and Failed it stays enabled, so the user can
                // press again after allowing installs, as the Installing text asks.
                Button(
                    enabled = state !is UpdateState.Downloading,
                    onClick = {
                        scope.launch {
                            // Each click launches its own coroutine in the card's scope.
                            updater.update(info) { context.startActivity(it) }
                        }
                    },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag(UPDATE_BUTTON_TAG),
                ) {
                    Text("Update")
                }
                // Later shows only when the caller passes a handler. UpdateRequiredScreen passes
                // none, so that screen can't be dismissed.
                if (onLater != null) {
                    TextButton(onClick = onLater) {
                        Text("Later")
                    }
                }
            }
        }
    }
}

/**
 * Full screen shown when this version may no longer be used. It offers no way
 * to dismiss it; the only action is the update itself.
 */
@Composable
fun UpdateRequiredScreen(state: UpdateState, updater: Updater) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // Scrolling comes before the padding, so the padding scrolls with the content on short
        // screens. When everything fits, the Box centres the column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    "An update is needed",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "This version can no longer be used. Install the new one to carry " +
                        "on; nothing on this phone is lost.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                UpdateCard(state = state, updater = updater)
            }
        }
    }
}

/** [UpdateCard] placed above the navigation bar, with a way to put the update off. */
@Composable
fun UpdateFooter(state: UpdateState, updater: Updater, onLater: () -> Unit) {
    // UpdateCard puts this modifier ahead of its own fillMaxWidth and test tag, so the card sits
    // 8dp inside the area above the navigation bar.
    UpdateCard(
        state = state,
        updater = updater,
        onLater = onLater,
        modifier = Modifier
            .navigationBarsPadding()
            .padding(8.dp),
    )
}
