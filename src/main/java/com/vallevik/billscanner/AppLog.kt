package com.vallevik.billscanner

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * One log, written to the file and to logcat at the same time.
 *
 * File writes happen off the calling thread so nothing here ever blocks
 * the main thread, and any I/O failure inside the logger is swallowed.
 */
object AppLog {

    /** Rotate when the live file passes this size (bytes). */
    private const val MAX_BYTES = 512 * 1024

    /**
     * Volatile because init writes it on the main thread while any thread may log.
     */
    @Volatile private var file: File? = null
    /**
     * One thread keeps file lines in call order. As a daemon it never keeps the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "AppLog").apply { isDaemon = true } }
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Call once from Application.onCreate, before anything logs. */
    fun init(context: Context) {
        file = File(context.filesDir, "logs/app.log").also { it.parentFile?.mkdirs() }
    }

    fun i(tag: String, message: String) = write('I', tag, message, null)
    fun w(tag: String, message: String, error: Throwable? = null) = write('W', tag, message, error)
    fun e(tag: String, message: String, error: Throwable? = null) = write('E', tag, message, error)

    private fun write(level: Char, tag: String, message: String, error: Throwable?) {
        when (level) {
            'E' -> Log.e(tag, message, error)
            'W' -> Log.w(tag, message, error)
            else -> Log.i(tag, message)
        }
        // Before init, messages reach logcat only.
        val target = file ?: return
        // SimpleDateFormat is not thread-safe, hence the lock. The time is taken on the caller,
        // not when the line is written.
        val ts = synchronized(stamp) { stamp.format(Date()) }
        writer.execute {
            runCatching {
                // Size is checked before appending, so the live file can pass 524288 bytes by one
                // entry. Only one older file is kept.
                if (target.length() > MAX_BYTES) target.renameTo(File(target.parentFile, "app.log.1"))
                PrintWriter(FileWriter(target, true)).use { out ->
                    out.println("$ts $level $tag: $message")
                    error?.printStackTrace(out)
                }
            }
        }
    }
}
