package com.vallevik.billscanner.data.files

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.vallevik.billscanner.AppLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageStore(private val context: Context) {

    /** App-private directory for original bill photos. Not the gallery. */
    val dir: File get() = File(context.filesDir, "bills").apply { mkdirs() }

    /**
     * Copy an image into app-private storage, capping its size, and return its path and hash.
     *
     * Streams the source once, hashing bytes as they pass through, so large images aren't
     * buffered wholly in memory.
     */
    suspend fun `import`(source: Uri, maxLongEdge: Int = MAX_LONG_EDGE): StoredImage = withContext(Dispatchers.IO) {
        // A random name keeps concurrent imports from writing to the same file.
        val target = File(dir, "${UUID.randomUUID()}.jpg")
        try {
            val input = context.contentResolver.openInputStream(source)
                ?: throw IOException("Cannot open $source")
            val sha = input.use { copyHashing(it, target) }
            val shrunk = shrinkInPlace(target, maxLongEdge)
            // Capping the page changed its bytes, so the dedupe key must describe the file
            // actually stored — if the decoder refused the page, `sha` still does.
            StoredImage(target.absolutePath, if (shrunk) hashOf(target) else sha)
        } catch (e: Exception) {
            // Removes the partly written or unwanted copy so a failed import leaves nothing in the
            // directory, then rethrows to the caller.
            target.delete()
            throw e
        }
    }

    /** SHA-256 of the stored image, or null if the file does not exist. */
    suspend fun sha256(path: String): String? = withContext(Dispatchers.IO) {
        val file = File(path)
        if (!file.exists()) return@withContext null
        file.inputStream().use { hash(it) }
    }

    /** Removal of a stored bill image. */
    suspend fun delete(path: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false when nothing exists at the path.
        File(path).delete()
    }

    companion object {
        /** Long edge, in px, that stored pages are capped at. */
        const val MAX_LONG_EDGE = 2400
        const val JPEG_QUALITY = 90

        private const val TAG = "Upload"

        fun hash(input: InputStream): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            return digest.digest().toHex()
        }

        /** SHA-256 of everything in [input], copying the stream into [target]. */
        fun copyHashing(input: InputStream, target: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            DigestInputStream(input, digest).use { digesting ->
                target.outputStream().use { digesting.copyTo(it) }
            }
            return digest.digest().toHex()
        }

        private fun hashOf(file: File): String = file.inputStream().use { hash(it) }

        /**
         * Cap [file] at [maxLongEdge] px on its long side by rewriting it in place. Returns
         * whether the file was actually rewritten — the hash of the stored bytes depends on it.
         */
        fun shrinkInPlace(file: File, maxLongEdge: Int = MAX_LONG_EDGE): Boolean {
            // Bounds first, so a page that is left as it is never gets decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            // If the bounds could not be read, the file is not a decodable image and stays exactly
            // as imported.
            if (width <= 0 || height <= 0) return false

            // Phone photos carry their rotation in EXIF, which re-encoding drops; a rotated
            // page is therefore rewritten even when it is within the cap.
            val rotation = rotationOf(file)
            // An upright page already within the cap is never rewritten, so its stored bytes match
            // the source bytes.
            if (max(width, height) <= maxLongEdge && rotation == 0f) return false

            val originalBytes = file.length()
            return try {
                val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                    // Power-of-two subsample first so the full-size bitmap never exists in memory.
                    inSampleSize = sampleSizeFor(width, height, maxLongEdge)
                }) ?: return false

                val shrunk = resize(decoded, maxLongEdge, rotation)
                // Write beside the original and rename: a reader of `file` must never see a
                // half-written image.
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.outputStream().use { shrunk.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
                // resize hands back `decoded` itself when neither scaling nor rotation applies, so
                // the same bitmap is recycled only once.
                if (shrunk !== decoded) shrunk.recycle()
                decoded.recycle()
                // If the rename fails, the original file stays untouched, and false tells the
                // caller the stream hash still describes it.
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    return false
                }
                AppLog.i(
                    TAG,
                    "Page capped at $maxLongEdge px: ${width}x$height " +
                        "${originalBytes / 1024} KB -> ${file.length() / 1024} KB",
                )
                true
            } catch (e: OutOfMemoryError) {
                AppLog.w(TAG, "Page too large to cap; sending it whole (${e.message})")
                false
            } catch (e: Exception) {
                AppLog.w(TAG, "Could not cap the page; sending it whole (${e.message})")
                false
            }
        }

        /**
         * Largest power-of-two subsample that keeps the decoded long edge at or above the cap —
         * approximate memory step-down only; the caller finishes with an exact resize.
         */
        fun sampleSizeFor(width: Int, height: Int, maxLongEdge: Int): Int {
            // Without this guard, a cap of zero or less keeps the loop condition true for every
            // sample.
            if (maxLongEdge <= 0) return 1
            var sample = 1
            // Worked example: 5000x3000 with a cap of 2400 gives 5000/2 = 2500, which is at least
            // 2400, so the sample becomes 2. Then 5000/4 = 1250 falls below the cap and the loop
            // stops. The page decodes near 2500x1500, and resize finishes it.
            while (max(width, height) / (sample * 2) >= maxLongEdge) sample *= 2
            return sample
        }

        /** Rotation in degrees implied by the file's EXIF orientation; mirrors are treated as 0. */
        private fun rotationOf(file: File): Float =
            try {
                when (ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (e: Exception) {
                AppLog.w(TAG, "Could not read the page's orientation: ${e.message}")
                0f
            }

        private fun resize(decoded: Bitmap, maxLongEdge: Int, rotation: Float): Bitmap {
            // Worked example: a decoded long edge of 2500 with a cap of 2400 gives a scale of
            // 0.96. A long edge already at or under the cap keeps a scale of 1.
            val scale = max(decoded.width, decoded.height).let {
                if (it > maxLongEdge) maxLongEdge.toFloat() / it else 1f
            }
            val matrix = Matrix()
            if (scale < 1f) matrix.postScale(scale, scale)
            // The rotation is applied after scaling. createBitmap sizes the output to the rotated
            // bounds, so a 90 or 270 turn swaps width and height.
            if (rotation != 0f) matrix.postRotate(rotation)
            if (matrix.isIdentity) return decoded
            return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }

        /**
         * Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
