package com.vallevik.billscanner

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Installed as the default uncaught-exception handler, this turns every process crash into
 * a readable `crash-<timestamp>.txt` in the app's private storage. Everything is wrapped
 * defensively: logging a crash must never itself crash.
 */
object CrashLogger {

    /**
     * Chain onto the default handler so the system's own "App has stopped" dialog and crash
     * reporting still work — we only add a file.
     */
    fun install(context: Context) {
        // The handler lives as long as the process, so it holds the application context rather
        // than the Activity passed in.
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { write(appContext, thread, error) }
            // This runs even when writing the file failed, because runCatching above swallows that
            // failure.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Directory holding the crash files. */
    fun crashDir(context: Context): File =
        File(context.filesDir, "crashes")

    private fun write(context: Context, thread: Thread, error: Throwable) {
        val now = Date()
        // A fixed Locale.US keeps file names ASCII. Milliseconds let two crashes in the same
        // second get separate files.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now)
        // The mkdirs result is ignored. If the directory is missing, PrintWriter throws and the
        // handler's runCatching absorbs it.
        val dir = crashDir(context).also { it.mkdirs() }
        PrintWriter(File(dir, "crash-$stamp.txt")).use { out ->
            out.println("Time: $now")
            out.println("Thread: ${thread.name}")
            out.println("App: ${PackageVersion.versionName(context)}")
            out.println("Device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, " +
                "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})")
            out.println()
            error.printStackTrace(out)
        }
    }

    private object PackageVersion {
        /**
         * Any lookup failure yields "unknown" so the rest of the report is still written.
         */
        fun versionName(context: Context): String = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${info.versionCode})"
        } catch (e: Exception) {
            "unknown"
        }
    }
}
