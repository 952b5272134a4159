package com.vallevik.billscanner.ui.scan

/**
 * Payment settings remembered between scans. Holds the raw values only.
 */
data class PaymentDefault(
    val label: String,
    val status: String,
    val paidBy: String? = null,
    val method: String? = null,
)
