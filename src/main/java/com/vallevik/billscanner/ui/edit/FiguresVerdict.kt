package com.vallevik.billscanner.ui.edit

/**
 * A verdict on a card's figures and the message shown with it.
 */
data class FiguresVerdict(val tone: FiguresTone, val message: String)
