/*
 * Draws one option row of a searchable choice list: a radio button and a label split into a title
 * and an optional smaller subtitle. Tapping the row or the button passes the option's value to
 * onChosen, and the button is checked when that value equals selected.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchableChoiceItemContent(
  private val items: List<FormOption>,
  private val onChosen: (String) -> Unit,
  private val selected: String?,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items, so the list's item count must match items.size.
    val opt = items[index]
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .clickable { onChosen(opt.value) }
        .padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A null selected leaves every button unchecked, since option values are non-null strings.
      RadioButton(
        selected = opt.value == selected,
        onClick = { onChosen(opt.value) },
      )
      // The label may carry a secondary line shown below the main text.
      val (title, subtitle) = splitChoiceLabel(opt.label)
      Column(modifier = Modifier.padding(start = 8.dp).weight(1f)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (subtitle != null) {
          Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    }
  }
}
