package com.vallevik.billscanner.ui.feed

/**
 * Where a held receipt is in its upload lifecycle, each phase with the label
 * shown for it.
 */
enum class UploadPhase(val label: String) {
  /**
   * Declaration order fixes each phase's ordinal and its place in values().
   */
  WAITING("Waiting to send"),
  HELD("Waiting for you"),
  SENDING("Sending"),
  PROCESSING("Being read"),
  FAILED("Could not be sent");

  /** True only for [FAILED]. */
  fun isFailure(): Boolean = this == FAILED
}
