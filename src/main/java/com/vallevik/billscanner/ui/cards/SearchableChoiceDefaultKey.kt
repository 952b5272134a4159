/*
 * Option function that returns null for every option it receives.
 */
package com.vallevik.billscanner.ui.cards

internal object SearchableChoiceDefaultKey : (FormOption) -> Any? {
  override fun invoke(opt: FormOption): Any? = null
}
