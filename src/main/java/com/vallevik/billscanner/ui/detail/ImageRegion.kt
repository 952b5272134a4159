package com.vallevik.billscanner.ui.detail

/** A rectangular region of a bill image, given by position and size. */
data class ImageRegion(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
