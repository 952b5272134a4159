package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.ui.detail.ImageRegion

// Invokes the focus callback with the row's resolved region.
private class FocusRegionAction(
    private val onFocusRegion: (ImageRegion) -> Unit,
    private val region: ImageRegion,
) : () -> Unit {
    /**
     * The region is captured once, so every call reports that same region.
     */
    override fun invoke() { onFocusRegion(region) }
}
