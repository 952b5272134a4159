/*
 * Source-click handler given to answer drafts' card views; clicks do nothing.
 */
package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.SourceLink

internal object AnswerSourceClickIgnored : (SourceLink) -> Unit {
    override fun invoke(link: SourceLink) = Unit
}
