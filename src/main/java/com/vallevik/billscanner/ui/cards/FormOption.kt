package com.vallevik.billscanner.ui.cards

/** One allowed option of a choice field. */
data class FormOption(val value: String, val label: String, val group: String? = null)
