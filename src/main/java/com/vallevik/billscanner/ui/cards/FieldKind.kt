/*
 * Names nine field kinds, from plain and multi-line text to numbers, money, dates, selections and
 * booleans.
 */
package com.vallevik.billscanner.ui.cards

enum class FieldKind { TEXT, TEXTAREA, NUMBER, MONEY, DATE, SELECT, MULTISELECT, CHECKLIST, BOOLEAN }
