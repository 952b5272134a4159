/*
 * Pairs a list of FormOption values with a nullable flag, as one data value with generated
 * equality.
 */
package com.vallevik.billscanner.ui.cards

data class Choices(val options: List<FormOption>, val nullable: Boolean)
