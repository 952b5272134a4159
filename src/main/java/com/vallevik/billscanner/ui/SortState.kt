package com.vallevik.billscanner.ui

/** A column sort request: which column, and whether ascending. */
data class SortState(val key: String, val ascending: Boolean)
