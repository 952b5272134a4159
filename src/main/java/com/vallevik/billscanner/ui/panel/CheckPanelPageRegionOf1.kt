package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.ui.detail.ImageRegion

// Reference to regionOf bound to the page's bill summary.
private class CheckPanelPageRegionOf1(private val body: BillSummaryBody) : (String) -> ImageRegion? {
    /**
     * The body is fixed at construction, so every lookup reads the same summary.
     */
    override fun invoke(name: String): ImageRegion? = regionOf(body, name)
}
