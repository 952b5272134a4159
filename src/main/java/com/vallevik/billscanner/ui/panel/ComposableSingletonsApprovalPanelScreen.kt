/*
 * Keeps the approval panel's composable lambdas in top-level values, so each is created once and
 * shared by every use.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.SectionLabel
import kotlinx.serialization.json.JsonObject

@Suppress("unused")
val linesSectionLabelLambda: @Composable (LazyItemScope.() -> Unit) = {  SectionLabel("Lines") }
/**
 * Passes card, the nullable busyActionId and the onAct callback unchanged to ApprovalPanelPage.
 */
val approvalPanelPageLambda:  @Composable (
  card: Card,
  busyActionId: String?,
  onAct: (CardAction, JsonObject?) -> Unit)-> Unit = { card: Card, busyActionId: String?, onAct: (CardAction, JsonObject?) -> Unit -> ApprovalPanelPage(card, busyActionId, onAct) }
