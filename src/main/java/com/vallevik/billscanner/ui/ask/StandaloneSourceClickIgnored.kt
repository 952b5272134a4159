/*
 * Source-click handler given to standalone card views; clicks do nothing.
 */
package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.SourceLink

internal object StandaloneSourceClickIgnored : (SourceLink) -> Unit {
    override fun invoke(link: SourceLink) = Unit
}
