/*
 * Shows an image that the user can zoom and pan with pinch, drag and double tap, and that can zoom
 * straight onto a region given as fractions of the page. Scale and offset live in state shared by
 * three writers: the focus effect, the transform gesture and the double-tap handler. All three
 * pass the offset through clamp, so the image never pans far enough to show an empty edge. The
 * graphics layer then reads both values to draw the image.
 */
package com.vallevik.billscanner.ui.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImage

/**
 * Upper bound on zoom for all three writers, so a tiny focus region or a long pinch stops at five
 * times the fitted size.
 */
private const val MAX_SCALE = 5f

/**
 * An image that can be pinched, dragged and double-tapped to zoom. When [focusRegion] is given
 * (fractions of the page: x, y, width, height) the view zooms so that region fills it.
 */
@Composable
fun ZoomableImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    focusRegion: ImageRegion? = null,
) {
    // Measured size of the box, Zero until the first layout. Both clamp and the focus maths read
    // it.
    var size by remember { mutableStateOf(IntSize.Zero) }
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    // The layer scales about its centre, so a scaled image overhangs each side by (s - 1) * width
    // / 2. For example, at width 1000 and s = 2 the offset may run from -500 to 500, and at s = 1
    // it is pinned to zero.
    fun clamp(o: Offset, s: Float): Offset {
        val maxX = (s - 1f) * size.width / 2f
        val maxY = (s - 1f) * size.height / 2f
        return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
    }

    // Keyed on size as well as focusRegion, so the zoom is applied again once the first layout
    // gives a real size. It also runs again on any later resize, which replaces whatever the user
    // had zoomed to.
    LaunchedEffect(focusRegion, size) {
        val r = focusRegion
        if (r == null || size == IntSize.Zero || r.w <= 0f || r.h <= 0f) {
            scale = 1f
            offset = Offset.Zero
            return@LaunchedEffect
        }
        // Zoom until the larger side of the region fills the view. For example, w = 0.25 and h =
        // 0.5 give min(4, 2) = 2.
        val s = minOf(1f / r.w, 1f / r.h).coerceIn(1f, MAX_SCALE)
        // Distance from the view centre to the region centre in pixels. For x = 0.5 and w = 0.25
        // on a 1000 px width it is 125.
        val dx = (r.x + r.w / 2f - 0.5f) * size.width
        val dy = (r.y + r.h / 2f - 0.5f) * size.height
        scale = s
        // Scaling about the centre moves that point to d * s, so shifting by -d * s brings it back
        // to the middle. For 125 * 2 the offset is -250, which lies within clamp's ±500.
        offset = clamp(Offset(-dx * s, -dy * s), s)
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                // The pan is added in screen pixels. The scale is clamped first so that clamp uses
                // the new bound.
                detectTransformGestures { _, pan, zoom, _ ->
                    val s = (scale * zoom).coerceIn(1f, MAX_SCALE)
                    scale = s
                    offset = clamp(offset + pan, s)
                }
            }
            .pointerInput(Unit) {
                // Both pointerInput blocks are keyed on Unit and never restart. They still see
                // current values because they read the state at event time.
                detectTapGestures(onDoubleTap = { tap ->
                    if (scale > 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        val s = 2.5f
                        val centre = Offset(size.width / 2f, size.height / 2f)
                        scale = s
                        // Puts the tapped point at the centre. For example, a tap at x = 800 in a
                        // 1000 px view gives (500 - 800) * 2.5 = -750, exactly the clamp limit of
                        // 1.5 * 500.
                        offset = clamp((centre - tap) * s, s)
                    }
                })
            },
    ) {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
        )
    }
}
