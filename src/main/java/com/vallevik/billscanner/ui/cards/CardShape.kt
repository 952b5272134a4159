package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The corner shape that every card of the app shares. */
val cardShape: Shape = RoundedCornerShape(16.dp)
