package com.briravik

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes timestamped diagnostic lines to a file in the app's files directory.
 *
 * Two rolling files:
 *  - ride_service.log          — current log
 *  - ride_service.log.previous — log saved at the last rotation
 *
 * When the current file exceeds ROTATE_AT_BYTES it is rotated to .previous
 * before the next write.
 */
object DiagWriter {
    private const val FILENAME           = "ride_service.log"
    private const val PREVIOUS_FILENAME  = "ride_service.log.previous"
    /**
     * Rotation happens on the first write after the file is strictly over 1,000,000 bytes, so it
     * can exceed this by one line.
     */
    private const val ROTATE_AT_BYTES    = 1_000_000L  // rotate when current file hits 1 MB

    /**
     * Time only, e.g. "14:03:07.042"; lines carry no date. Not thread-safe: format under a lock on it.
     */
    private val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Volatile private var appContext: Context? = null

    // Lock object used only during rotation.
    private val ROTATION_LOCK = Any()

    /**
     * Until this is called, every method returns early and does nothing.
     */
    fun init(context: Context) {
        // Store the application context, not an activity context.
        appContext = context.applicationContext
    }

    fun log(tag: String, message: String) {
        val ctx = appContext ?: return
        try {
            val file = File(ctx.filesDir, FILENAME)
            val line = "[${synchronized(sdf) { sdf.format(Date()) }}] [$tag] $message\n"

            // Rotate if the current file has grown too large.
            // Double-checked: the size is checked again inside the lock.
            if (file.exists() && file.length() > ROTATE_AT_BYTES) {
                synchronized(ROTATION_LOCK) {
                    // Re-check inside the lock in case another thread already rotated.
                    if (file.exists() && file.length() > ROTATE_AT_BYTES) {
                        try {
                            val prev = File(ctx.filesDir, PREVIOUS_FILENAME)
                            // File.renameTo can fail when the target exists, so any old previous
                            // file is removed first.
                            if (prev.exists()) prev.delete()
                            file.renameTo(prev)
                            // Start a fresh current file and note the rotation; append, so a line
                            // another thread wrote since the rename is kept.
                            FileWriter(File(ctx.filesDir, FILENAME), true).use {
                                it.write("[${synchronized(sdf) { sdf.format(Date()) }}] [ROTATE] previous log saved to $PREVIOUS_FILENAME\n")
                            }
                        } catch (_: Exception) {}
                    }
                }
            }

            // Append mode; the file is created if it does not exist.
            FileWriter(File(ctx.filesDir, FILENAME), true).use { it.write(line) }
        } catch (_: Exception) {
            // Never crash the app over logging
        }
    }

    /**
     * Returns the full log content: previous file first, then the current file.
     * Returns empty string if no logs exist.
     */
    fun readAllLogs(): String {
        val ctx = appContext ?: return ""
        return try {
            val prev = File(ctx.filesDir, PREVIOUS_FILENAME)
            val curr = File(ctx.filesDir, FILENAME)
            // A missing file counts as empty; the previous file comes first so lines stay in time
            // order.
            val prevText = if (prev.exists()) prev.readText() else ""
            val currText = if (curr.exists()) curr.readText() else ""
            if (prevText.isNotEmpty() && currText.isNotEmpty()) {
                "$prevText$currText"
            } else {
                prevText + currText
            }
        } catch (_: Exception) { "" }
    }

    /** Reads only the current log file. */
    fun readLog(): String {
        val ctx = appContext ?: return ""
        return try {
            val file = File(ctx.filesDir, FILENAME)
            if (file.exists()) file.readText() else ""
        } catch (_: Exception) { "" }
    }

    fun clearLog() {
        val ctx = appContext ?: return
        try {
            // Removes both files, so both read methods then return an empty string.
            File(ctx.filesDir, FILENAME).let { if (it.exists()) it.delete() }
            File(ctx.filesDir, PREVIOUS_FILENAME).let { if (it.exists()) it.delete() }
        } catch (_: Exception) {}
    }
}
