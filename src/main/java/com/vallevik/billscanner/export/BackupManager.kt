package com.vallevik.billscanner.export

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.ImageStore
import com.vallevik.billscanner.data.files.SavedFile
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Whole-app backup/restore as a single `BillScanner_backup_*.zip`:
 * `data.json` (every table, image paths stripped to file names) plus the
 * `images/` folder. [backup] writes the archive to Downloads;
 * [restore] is destructive (replaces everything) and does its database
 * writes inside one transaction with DAO calls only.
 */
class BackupManager(
    private val context: Context,
    internal val db: AppDatabase,
    private val imageStore: ImageStore,
    private val downloads: Downloads,
) {
    /**
     * encodeDefaults writes default-valued fields such as the format marker that restore checks.
     * ignoreUnknownKeys lets data.json carry fields this class lacks.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /** Writes the backup zip to the `Backups` subfolder of Downloads. */
    suspend fun backup(): SavedFile = withContext(Dispatchers.IO) {
        // One transaction so every table is read from the same snapshot.
        val data = db.withTransaction {
            BackupData(
                databaseVersion = db.openHelper.readableDatabase.version,
                createdAt = System.currentTimeMillis(),
                // Image paths are stored as plain file names within the backup.
                bills = db.billDao().getAll().map {
                    // Keeps only the file name, so a stored path ending in "images/abc.jpg"
                    // becomes "abc.jpg".
                    it.copy(imagePath = File(it.imagePath).name)
                },
                items = db.itemDao().getAll(),
                corrections = db.correctionDao().getAll(),
                exports = db.exportDao().getAll(),
            )
        }
        // Locale.US keeps the digits ASCII. Two backups in the same minute get the same name.
        val displayName = "BillScanner_backup_" +
            SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date()) + ".zip"
        val folder = File(context.cacheDir, "backup")
        folder.mkdirs()
        // The archive is written to a ".part" file and renamed once complete.
        val part = File(folder, "$displayName.part")
        val temp = File(folder, displayName)
        try {
            ZipOutputStream(part.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(DATA_ENTRY))
                zip.write(json.encodeToString(data).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
                // Bills can share an image, and a repeated zip entry name would throw, so each
                // name goes in once.
                data.bills.map { it.imagePath }.distinct().forEach { name ->
                    val file = File(imageStore.dir, name)
                    // Missing images are skipped and later counted in billsMissingImage on
                    // restore.
                    if (file.exists()) {
                        zip.putNextEntry(ZipEntry(IMAGES_DIR + name))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            }
            // Clears a leftover file so the rename is not blocked.
            temp.delete()
            if (!part.renameTo(temp)) {
                throw IOException("Could not finish $displayName")
            }
            downloads.save(
                source = temp,
                displayName = displayName,
                mimeType = "application/zip",
                subfolder = "Backups",
            )
        } finally {
            // Runs on success and failure; neither file is needed after the save.
            part.delete()
            temp.delete()
        }
    }

    /** Replaces the whole database and image folder from a backup zip. */
    suspend fun restore(source: Uri): RestoreSummary = withContext(Dispatchers.IO) {
        val staging = File(context.filesDir, "restore_staging")
        // Clears anything left by an interrupted restore.
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            var data: BackupData? = null
            val stream = context.contentResolver.openInputStream(source)
                ?: throw IOException("Could not open the backup file")
            ZipInputStream(stream.buffered()).use { zip ->
                while (true) {
                    // If data.json appears twice, the last copy wins.
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) continue
                    when {
                        entry.name == DATA_ENTRY ->
                            data = json.decodeFromString<BackupData>(
                                zip.readBytes().toString(Charsets.UTF_8),
                            )
                        entry.name.startsWith(IMAGES_DIR) -> {
                            val name = entry.name.removePrefix(IMAGES_DIR)
                            // Entries come from the user's backup file: accept only
                            // plain flat names (no slashes).
                            if (name.matches(SAFE_NAME) && name != "." && name != "..") {
                                File(staging, name).outputStream().use { zip.copyTo(it) }
                            }
                        }
                    }
                }
            }

            val backup = data
                ?.takeIf { it.format == BackupData.FORMAT }
                ?: throw IOException("Not a BillScanner backup (data.json missing)")
            // Older backups are accepted; only a newer schema is refused.
            if (backup.databaseVersion > db.openHelper.readableDatabase.version) {
                throw IOException(
                    "This backup is from a newer version of BillScanner. Update the app first.",
                )
            }

            // Re-anchor image paths to this device's image folder.
            val dir = imageStore.dir
            // Throws before any database write, so a bad name leaves existing data untouched.
            val bills = backup.bills.map { it.copy(imagePath = imageFile(dir, it.imagePath).absolutePath) }
            // Captured before the transaction replaces the bills, so old images can still be found
            // afterwards.
            val oldPaths = db.billDao().getAll().map { it.imagePath }.toSet()

            // DAO writes only — no execSQL inside this Room transaction.
            db.withTransaction {
                db.billDao().deleteAll()
                db.exportDao().getAll().forEach { db.exportDao().delete(it.id) }
                db.billDao().insertAll(bills)
                db.itemDao().insertAll(backup.items)
                db.correctionDao().insertAll(backup.corrections)
                db.exportDao().insertAll(backup.exports)
            }

            // Move the staged images into the image folder.
            var images = 0
            staging.listFiles().orEmpty().forEach { staged ->
                val destination = File(dir, staged.name)
                // renameTo does not always replace an existing target.
                destination.delete()
                // If the rename fails, a copy with overwrite is tried instead.
                if (staged.renameTo(destination) ||
                    staged.copyTo(destination, overwrite = true).exists()
                ) {
                    images++
                }
            }
            // Drop old images that no restored bill references.
            val newPaths = bills.map { it.imagePath }.toSet()
            // An old path shared by a restored bill is kept, because that file now holds the
            // restored image.
            oldPaths.filter { it !in newPaths }.forEach { File(it).delete() }

            RestoreSummary(
                bills = bills.size,
                imagesRestored = images,
                billsMissingImage = bills.count { !File(it.imagePath).exists() },
            )
        } finally {
            // Staged files are removed on success or failure.
            staging.deleteRecursively()
        }
    }

    /** Resolves a backed-up image file name to a file directly inside [dir]. */
    private fun imageFile(dir: File, name: String): File {
        val file = File(dir, File(name).name)
        // Rejects names that resolve outside dir, such as "..".
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw IOException("Invalid image name in backup: $name")
        }
        return file
    }

    private companion object {
        const val DATA_ENTRY = "data.json"
        const val IMAGES_DIR = "images/"

        // Plain flat file name.
        val SAFE_NAME = Regex("[A-Za-z0-9._-]+")
    }
}
