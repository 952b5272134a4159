package com.vallevik.billscanner.reading

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Judges whether a saved photo is blurred, hidden by glare, or too dark,
 * working from a downsampled luminance copy of it.
 *
 * Glare is found by a local-contrast test: a tile counts as blown out only
 * when it is near-white throughout, with nothing darker inside it.
 */
object ImageQuality {
    /** The photo is decoded no finer than needed to keep its longest edge at or above this. */
    private const val SAMPLE_EDGE = 640

    /** Tile size for the local-contrast test. */
    private const val BLOCK = 16

    data class Report(
        val sharpness: Double,   // variance of the Laplacian — higher = crisper
        val glare: Double,       // fraction of near-white pixels
        val brightness: Double,  // mean luminance, 0-255
        val flatBright: Double = 0.0, // fraction of tiles that are uniformly bright
        /** False when the image was too small to measure; no verdict is then raised. */
        val judged: Boolean = true,
    ) {
        /** Too soft to read. */
        val blurry: Boolean get() = judged && sharpness < SHARPNESS_FLOOR

        /** Too much of the bill has gone blown-out flat. */
        val glary: Boolean get() = judged && flatBright > FLAT_BRIGHT_CEILING

        /** Too dark to read. */
        val dark: Boolean get() = judged && brightness < DARK_FLOOR

        /**
         * False when judged is false, since every verdict checks judged.
         */
        val poor: Boolean get() = blurry || glary || dark

        /** Messages for the user, one per problem found. */
        val problems: List<String> get() = buildList {
            if (blurry) add("It looks blurry — hold still, or move a little further back.")
            if (glary) add("A reflection has wiped out part of the bill — try it at an angle.")
            if (dark) add("It is quite dark — more light would help.")
        }

        /** One-line summary of the measurements. */
        val note: String get() = when {
            !judged -> "too small to judge"
            else -> "sharpness %.0f, flat-bright %.1f%%, blown %.1f%%, brightness %.0f"
                .format(sharpness, flatBright * 100, glare * 100, brightness)
        }
    }

    /**
     * Measure a saved photo. Returns null when the file is missing or cannot
     * be decoded.
     */
    suspend fun inspect(path: String): Report? = withContext(Dispatchers.Default) {
        if (!File(path).exists()) return@withContext null

        // Reads only the header for the size; no pixel memory is allocated by this pass.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A non-positive size means the header could not be read, which is treated like a missing
        // file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null

        var sample = 1
        // Keeps doubling while one more halving still leaves the longest edge at 640 or more, so
        // sample stays a power of two. A 4000-pixel edge stops at 4, decoding to 1000, because 8
        // would give 500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SAMPLE_EDGE) {
            sample *= 2
        }

        val sampled = BitmapFactory.Options().apply {
            inSampleSize = sample
            // Decode to 32-bit ARGB so getPixels returns full colour.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeFile(path, sampled) ?: return@withContext null

        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // The pixels are already copied out, so the bitmap memory can be released before
        // measuring.
        bmp.recycle()

        measure(luminance(pixels), w, h)
    }

    /** ITU-R 601 luminance — one number per pixel. */
    fun luminance(pixels: IntArray): IntArray = IntArray(pixels.size) { i ->
        val c = pixels[i]
        // Alpha is ignored. The weights sum to 1000, so pure white stays 255, and integer division
        // rounds down.
        val r = (c shr 16) and 0xFF
        val g = (c shr 8) and 0xFF
        val b = c and 0xFF
        (299 * r + 587 * g + 114 * b) / 1000
    }

    /**
     * @param luma one byte of luminance per pixel, row-major, 0-255 in an Int.
     *
     * Sharpness is the variance of the Laplacian (a four-neighbour edge filter):
     * blur softens every edge at once, so the spread of what the filter finds
     * collapses. Glare is the share of near-clipped pixels and the mean
     * brightness rides along as a dimness check.
     */
    fun measure(luma: IntArray, width: Int, height: Int): Report {
        // Below 3 in either direction there is no interior pixel, so count would be zero and the
        // mean would divide by zero.
        if (width < 3 || height < 3) return Report(0.0, 0.0, 0.0, judged = false)

        var count = 0
        var sum = 0.0
        var sumSq = 0.0
        // Border pixels are skipped because each needs all four neighbours. Each value then lies
        // between -1020 and 1020.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val i = y * width + x
                val lap = (4 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - width] - luma[i + width]).toDouble()
                sum += lap
                sumSq += lap * lap
                count++
            }
        }
        val mean = sum / count
        // Variance as mean of squares minus square of mean; rounding can push it slightly
        // negative, hence the clamp below.
        val sharpness = (sumSq / count) - (mean * mean)

        // Pixels at 250 or above count as blown out.
        var blown = 0
        var brightSum = 0.0
        for (v in luma) {
            if (v >= 250) blown++
            brightSum += v
        }

        return Report(
            sharpness.coerceAtLeast(0.0),
            blown.toDouble() / luma.size,
            brightSum / luma.size,
            flatBrightFraction(luma, width, height),
        )
    }

    /**
     * Share of [BLOCK]×[BLOCK] tiles that are blown-out flat: a tile counts
     * when its mean luminance is at least 245 and no pixel in it is below 230.
     */
    fun flatBrightFraction(luma: IntArray, width: Int, height: Int): Double {
        // Only whole tiles count; leftover strips at the right and bottom edges are skipped. A
        // width of 100 gives 6 tiles across, leaving 4 columns unused.
        if (width < BLOCK || height < BLOCK) return 0.0

        var tiles = 0
        var flat = 0
        var by = 0
        while (by + BLOCK <= height) {
            var bx = 0
            while (bx + BLOCK <= width) {
                var sum = 0
                // Starts at the largest possible luminance, so any darker pixel lowers it.
                var min = 255
                for (dy in 0 until BLOCK) {
                    val row = (by + dy) * width + bx
                    for (dx in 0 until BLOCK) {
                        val v = luma[row + dx]
                        if (v < min) min = v
                        sum += v
                    }
                }
                tiles++
                if (sum / (BLOCK * BLOCK).toDouble() >= 245.0 && min >= 230) flat++
                bx += BLOCK
            }
            by += BLOCK
        }
        return if (tiles == 0) 0.0 else flat.toDouble() / tiles
    }

    /** Laplacian variance below which a photo counts as blurry. */
    const val SHARPNESS_FLOOR = 45.0

    /** Ceiling for the share of blown-out pixels ([Report.glare]). */
    const val GLARE_CEILING = 0.05

    /** Share of flat-bright tiles above which the photo counts as glary. */
    const val FLAT_BRIGHT_CEILING = 0.35

    /** Below this mean brightness the shot is too dark to rely on. */
    const val DARK_FLOOR = 45.0
}
