package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.ui.cards.ReadByBadge
import com.vallevik.billscanner.ui.detail.ImageRegion
import com.vallevik.billscanner.ui.detail.ZoomableImage

// Shows the page image, or a fallback message when there is none, with the read-by badge
// and, when asked for, the read reason in the top end corner.
@Composable
fun Photo(
    image: Any?,
    sourceUrl: String?,
    modifier: Modifier = Modifier,
    focusRegion: ImageRegion? = null,
    readBy: BillSummaryBody.ReadBy? = null,
    showReason: Boolean = false,
) {
    Box(modifier.testTag("panel_photo"), contentAlignment = Alignment.Center) {
        if (image != null) {
            ZoomableImage(image, "The bill", Modifier.fillMaxSize(), focusRegion)
        } else {
            // A null sourceUrl means the card has no page. A non-null url with a null image means
            // fetching the page failed.
            val text = when (sourceUrl) {
                null -> "This card carries no page to show."
                else -> "The page could not be fetched."
            }
            Text(
                text,
                Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }

        // This column is declared after the image or message, so it draws on top of them. Its
        // width is capped at three quarters of the box, and its children hug the end edge.
        Column(
            Modifier.align(Alignment.TopEnd).padding(8.dp).fillMaxWidth(fraction = 0.75f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            ReadByBadge(readBy)
            // The reason shows only when showReason is true and the text is not blank. A null
            // readBy, a null reason or a whitespace-only reason adds no bubble, leaving only the
            // badge.
            val shown = readBy?.reasonText?.takeIf { showReason && it.isNotBlank() }
            if (shown != null) {
                // At 0.92 alpha the surface stays nearly opaque, so the reason stays readable over
                // the image.
                Surface(
                    modifier = Modifier.padding(top = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                ) {
                    Text(
                        shown,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("read-reason"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}
