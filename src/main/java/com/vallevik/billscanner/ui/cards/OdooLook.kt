package com.vallevik.billscanner.ui.cards

import androidx.compose.ui.graphics.vector.ImageVector

/** Badge look: a word, an icon, and whether it marks a failure. */
internal data class OdooLook(val word: String, val icon: ImageVector, val failed: Boolean)
