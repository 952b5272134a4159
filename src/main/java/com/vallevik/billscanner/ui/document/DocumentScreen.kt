package com.vallevik.billscanner.ui.document

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.detail.ZoomableImage

/**
 * Shows the full page image at [url] in a zoomable view, under a top bar titled [label]
 * (or "Document" when the label is blank).
 */
@Composable
fun DocumentScreen(url: String, label: String, onBack: () -> Unit) {
    val container = appContainer()

    // Loads the image model for the page; null while loading.
    val page = produceState<Result<Any?>?>(initialValue = null, url) {
        // runCatching turns a thrown load error into a failed Result for the failure branch to
        // report. Because url is a key, a new url restarts the load.
        value = runCatching { container.aoa.current().imageModel(url) }
    }

    // Whitespace-only labels also fall back to "Document".
    Scaffold(topBar = { BackTopBar(label.ifBlank { "Document" }, onBack) }) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // The state is read once so every branch sees the same value and the null check
            // smart-casts.
            val result = page.value
            // Branch order matters: getOrNull() is also null for a failed result, so the failure
            // check has to come before the missing-model check.
            when {
                result == null -> CircularProgressIndicator()
                result.isFailure -> Message(
                    "That page could not be fetched: ${result.exceptionOrNull()?.message}"
                )
                // A successful load without a model means there is no page image to show.
                result.getOrNull() == null -> Message(
                    "Fake mode has no page images. Point the app at a real server to see the document behind a card."
                )
                else -> ZoomableImage(
                    model = result.getOrNull(),
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
private fun Message(text: String) {
    Column(modifier = Modifier.padding(32.dp)) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
