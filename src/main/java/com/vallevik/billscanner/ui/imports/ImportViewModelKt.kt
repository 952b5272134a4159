package com.vallevik.billscanner.ui.imports

/** Card statuses that mean work on the card is still in flight. */
internal val ACTIVE_STATUSES = setOf("checking", "reading")
