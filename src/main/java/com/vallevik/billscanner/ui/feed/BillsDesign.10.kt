package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Leading tick on bill cards. In select mode ([showTick]) it renders a checkbox driven by
 * [checked]/[onToggle], with a neutral unchecked colour. Outside select mode it keeps a bare
 * 12 dp leading gap instead.
 */
@Composable
private fun BillCardTick(showTick: Boolean, checked: Boolean, onToggle: () -> Unit) {
    if (showTick) {
        // The new checked value is dropped; the caller must flip its own state in onToggle.
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            modifier = Modifier.testTag("bill-row-tick"),
        )
    } else {
        Spacer(Modifier.width(12.dp))
    }
}

@Composable
private fun CategoryTile(look: CategoryLook) {
    // Padding comes before size, so the 12 dp end gap sits outside the tile: the background fills
    // only 44×44 dp, while the tile takes 56 dp of row width.
    Box(
        modifier = Modifier
            .padding(end = 12.dp)
            .size(44.dp)
            .background(look.tile, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The 24 dp icon is centred in the 44 dp tile, leaving 10 dp on each side; with no
        // description, accessibility services skip it.
        Icon(look.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = look.onTile)
    }
}

/**
 * Bill card body: lays out the given slot contents inside a [BoxWithConstraints] so the body
 * can adapt to the available width.
 */
@Composable
private fun BillCardContent(
    content0: @Composable () -> Unit,
    content1: @Composable () -> Unit,
    content2: @Composable () -> Unit,
    content3: @Composable (Any?) -> Unit,
    content4: @Composable () -> Unit,
    content5: @Composable (Any?) -> Unit,
    content6: @Composable () -> Unit,
    content7: @Composable (Any?) -> Unit,
) {
    BoxWithConstraints {
        // Passing this hands the BoxWithConstraints scope to the body, its only source of the
        // width constraints.
        billCardContentBody(content0, content1, content2, content3, content4, content5, content6, content7, this)
    }
}
