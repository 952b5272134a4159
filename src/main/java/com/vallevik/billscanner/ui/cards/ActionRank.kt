package com.vallevik.billscanner.ui.cards

import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.CardAction

/**
 * Splits card actions into one primary, one secondary and the overflow rest. Picks by ID first,
 * then falls back to [CardAction.actionStyle].
 */
object ActionRank {
  private val PRIMARY = setOf("mark_ok", "looks_right", "approve", "approve_all")
  private val SECONDARY = setOf("correct_fields", "correct", "send_back", "edit_and_approve")
  // Always placed in overflow.
  private val OVERFLOW = setOf("delete", "rescan", "discard", "export_excel", "undo_approval", "request_review", "keep_anyway", "dismiss", "reject")

  /**
   * An empty list yields no primary, no secondary and an empty overflow.
   */
  fun split(actions: List<CardAction>): Triple<CardAction?, CardAction?, List<CardAction>> {
    // A single action is the primary one, unless it is a LINK: then no button
    if (actions.size == 1) {
      val action = actions.single()
      if (action.actionStyle == ActionStyle.LINK) return Triple(null, null, actions)
      return Triple(action, null, emptyList())
    }

    // Overflow keeps input order: the listed overflow IDs come first, then leftover main actions
    // are appended after them.
    val overflow = actions.filter { it.id in OVERFLOW }.toMutableList()
    val main = actions.filter { it.id !in OVERFLOW }
    // An ID in PRIMARY wins even when a PRIMARY-styled action comes earlier; null if neither
    // exists.
    val primary = main.firstOrNull { it.id in PRIMARY } ?: main.firstOrNull { it.actionStyle == ActionStyle.PRIMARY }
    // The style fallback never picks a LINK, but an ID in SECONDARY is taken whatever its style.
    val secondary = main.firstOrNull { it != primary && it.id in SECONDARY }
      ?: main.firstOrNull { it != primary && it.actionStyle != ActionStyle.LINK }
    // Remaining main actions go to the overflow.
    overflow += main.filter { it != primary && it != secondary }
    return Triple(primary, secondary, overflow)
  }
}
