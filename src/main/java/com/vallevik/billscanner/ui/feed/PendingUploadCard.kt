/*
 * Renders a feed card for one pending upload from its displayPhase, capture time, attempt count,
 * note and the canRetry and needsDecision flags. PendingUploadCard picks the title, spinner,
 * explanation and action row from displayPhase and passes the coloured phase label to the private
 * PhaseChip. Button presses go straight out through onRetry and onDiscard; the card keeps no state
 * of its own.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * Card for one pending upload, showing its phase, a short explanation and the retry and
 * discard actions.
 */
@Composable
fun PendingUploadCard(pending: PendingUpload, onRetry: () -> Unit, onDiscard: () -> Unit, modifier: Modifier = Modifier) {
  Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The weight makes this column take all width the spinner leaves, so the spinner stays at
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
          Text(
            text = when (pending.displayPhase) {
              UploadPhase.HELD -> "Scanned bill, waiting for you"
              UploadPhase.FAILED -> "Scanned bill, not sent"
              else -> "Scanned bill"
            },
            style = MaterialTheme.typography.titleMedium,
          )
          // The time the capture happened, not the time the retry finally sent it.
          val capturedAt = DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(Date(pending.capturedAt))
          Text(
            text = capturedAt,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // Only SENDING and PROCESSING show a spinner; every other phase leaves the row's right
        // side empty.
        if (pending.displayPhase == UploadPhase.SENDING || pending.displayPhase == UploadPhase.PROCESSING) {
          CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        }
      }

      PhaseChip(phase = pending.displayPhase, modifier = Modifier.padding(top = 8.dp))

      // This when has no else branch, so it compiles only while these five cases cover every
      // UploadPhase; a new phase needs a branch here, while the title and chip fall back to their
      // else branches.
      Text(
        text = when (pending.displayPhase) {
          UploadPhase.HELD -> "The picture may be hard to read. Send it anyway, or take it again."
          // A FAILED upload shows its note when one is set and the generic message when note is
          // null.
          UploadPhase.FAILED -> pending.note ?: "The upload did not go through."
          UploadPhase.WAITING -> "It will go as soon as there is a connection."
          UploadPhase.SENDING -> "Sending it to the server."
          UploadPhase.PROCESSING -> "The server has it. The bill will appear here when it has been read."
        },
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 8.dp),
      )
      // The count shows only from the second attempt: attempts = 3 shows "3 attempts so far.",
      // attempts = 1 shows nothing. It is hidden once the server has the upload.
      if (pending.attempts > 1 && pending.displayPhase != UploadPhase.PROCESSING) {
        Text(
          text = "${pending.attempts} attempts so far.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

      // Either flag is enough to show both buttons.
      if (pending.canRetry || pending.needsDecision) {
        Row(
          modifier = Modifier.padding(top = 12.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          Button(onClick = onRetry) {
            // needsDecision wins over canRetry for the label, but both labels call the same
            // onRetry.
            Text(if (pending.needsDecision) "Send anyway" else "Try again")
          }
          TextButton(onClick = onDiscard) { Text("Do not save") }
        }
      }
    }
  }
}

@Composable
private fun PhaseChip(phase: UploadPhase, modifier: Modifier = Modifier) {
  val colours = when (phase) {
    // HELD uses fixed colours rather than theme roles, so it looks the same under every colour
    // scheme.
    UploadPhase.HELD -> Color(0xFFFFE0B2) to Color(0xFF8A4B00)
    UploadPhase.FAILED -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    else -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
  }
  // The pair's first colour fills the chip and the second colours the label text.
  Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = colours.first, contentColor = colours.second) {
    Text(
      text = phase.label,
      style = MaterialTheme.typography.labelMedium,
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
  }
}
