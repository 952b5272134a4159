/*
 * Stores the check panel's composable lambdas as top-level values, each created once and reused: a
 * Lines header for lazy-list items, a search icon and a page lambda that forwards to
 * CheckPanelPage.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.SectionLabel
import kotlinx.serialization.json.JsonObject

@Suppress("unused")
val checkLinesSectionLabel: @Composable (LazyItemScope.() -> Unit) = { SectionLabel("Lines") }

/**
 * The second argument is the Icon content description, which accessibility services announce
 * because the icon has no visible text.
 */
val showReadSourceIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Default.Search, "Show where this was read") }

/**
 * Forwards card, busyActionId and onAct unchanged to CheckPanelPage, in the same parameter order
 * as the approval panel's page lambda.
 */
val checkPanelPageLambda:  @Composable (
                                            card: Card,
                                            busyActionId: String?,
                                            onAct: (CardAction, JsonObject?) -> Unit)-> Unit = { card: Card, busyActionId: String?, onAct: (CardAction, JsonObject?) -> Unit -> CheckPanelPage(card, busyActionId, onAct) }
