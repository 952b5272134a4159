package com.vallevik.billscanner.ui.imports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

/**
 * An image on the server, loaded through the app's image loader, whose client adds the sign-in
 * and company headers. The label is the description, and is also written under the image when
 * [showLabelUnderneath] is set.
 */
@Composable
fun RemoteAttachmentImage(
    url: String,
    label: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    showLabelUnderneath: Boolean = true,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = url,
            contentDescription = label,
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentScale = contentScale,
        )
        if (showLabelUnderneath) Text(label, style = MaterialTheme.typography.labelSmall)
    }
}
