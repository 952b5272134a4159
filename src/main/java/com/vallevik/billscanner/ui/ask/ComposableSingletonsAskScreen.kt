package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.ui.feed.FirstThatFits

/**
 * Shared composable slot lambdas used by the Ask screen.
 */
internal object ComposableSingletonsAskScreen {
    /** Back-arrow navigation icon. */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /** "Ask" title. */
    val askTitle: @Composable () -> Unit = {
        Text("Ask")
    }

    /** Menu icon that opens earlier conversations. */
    val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Earlier conversations")
    }

    /** New-chat icon. */
    val newChatIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "New chat")
    }

    /**
     * Placeholder for the input field. [FirstThatFits] shows the first of the
     * candidate prompts that fits the available width.
     */
    val inputPlaceholder: @Composable () -> Unit = {
        FirstThatFits(
            listOf("Ask about your books", "Ask a question", "Ask"),
            MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            Modifier.testTag("ask-input-placeholder"),
        )
    }

    /** Attach-file icon. */
    val attachFileIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Attach a file")
    }

    /** Stop-square glyph. */
    val squareText: @Composable () -> Unit = {
        Text("■")
    }

    /** Progress indicator shown by [centeredProgressItem]. */
    val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    /** Hint item: [hintText] inside a [Centered] wrapper. */
    val centeredHintItem: @Composable LazyItemScope.() -> Unit = {
        Centered { hintText() }
    }

    /** Progress item: [progressIndicator] inside a [Centered] wrapper. */
    val centeredProgressItem: @Composable LazyItemScope.() -> Unit = {
        Centered { progressIndicator() }
    }

    /** Hint text rendered by the empty-state item. */
    val hintText: @Composable () -> Unit = {
        Text(
            "Ask something about your books.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /** New-chat button content: an add icon followed by the label. */
    val newChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text("New chat")
    }

    /** Plain loading indicator. */
    val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
}
