package com.vallevik.billscanner.ui.edit

/**
 * How a figures verdict reads: [OK] when the figures add up, [PROBLEM] when they do not or the
 * card needs review, [STALE] once the card has been edited.
 */
enum class FiguresTone { OK, PROBLEM, STALE }
