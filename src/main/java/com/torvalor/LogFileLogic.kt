/*
 * Writes app log lines through XLog into one file under the app's private files directory, and
 * reads or deletes that file on request. configure must run first; until it does, every logging
 * call is dropped and read resolves an empty string. isConfigured is checked once without a lock
 * and again inside it, so concurrent configure calls initialise XLog only once.
 */
package com.torvalor

import android.content.Context
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator
import com.facebook.react.bridge.Promise
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogFileLogic {

    // Volatile for thread safety

    @Volatile
    private var isConfigured = false
    /**
     * Assigned only inside configure; every method that touches it checks isConfigured first, so
     * it is never read before being set.
     */
    private lateinit var logDir: File

    fun configure(context: Context) {
        if (isConfigured) return
        synchronized(this) {
            if (isConfigured) return
            logDir = File(context.applicationContext.filesDir, "logs")

            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            val logDirPath = logDir.absolutePath
            // The fixed name sends all output to logs/file.log; read and clear find files by a
            // prefix match on that name.
            val filePrinter = FilePrinter.Builder(logDirPath)
                .fileNameGenerator(ChangelessFileNameGenerator("file.log"))
                .flattener { timeMillis, logLevel, tag, msg ->
                    val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
                    val date = dateFormat.format(Date(timeMillis))
                    // Each line comes out as date, then the level in brackets, then the message,
                    // which already carries the [logType] prefix added by the logging methods.
                    val level = levelToString(logLevel)
                    "$date [$level] $msg"
                }
                .build()

            XLog.init(
                LogLevel.ALL,
                filePrinter
            )
            // Set only after XLog.init returns, so a thread that sees true through the volatile
            // read never logs to an uninitialised XLog.
            isConfigured = true
        }
    }

    private fun isNotConfigured() = !isConfigured

    private fun levelToString(logLevel: Int): String {
        return when (logLevel) {
            LogLevel.VERBOSE -> "Verbose"
            LogLevel.DEBUG -> "Debug"
            LogLevel.INFO -> "Info"
            LogLevel.WARN -> "Warning"
            LogLevel.ERROR -> "Error"
            else -> "Unknown"
        }
    }

    fun info(message: String, logType: String) {
        if (isNotConfigured()) return
        XLog.i("[$logType] $message")
    }

    fun warning(message: String, logType: String) {
        if (isNotConfigured()) return
        XLog.w("[$logType] $message")
    }

    fun error(message: String, logType: String) {
        if (isNotConfigured()) return
        XLog.e("[$logType] $message")
    }

    fun severe(message: String, logType: String) {
        if (isNotConfigured()) return
        XLog.d("[$logType] $message")
    }

    fun read(promise: Promise) {
        if (isNotConfigured()) {
            promise.resolve("")
            return
        }
        if (!logDir.exists()) {
            promise.resolve("")
            return
        }
        // Matching files are joined newest first, each followed by a newline; if the listing
        // fails, the list is empty and an empty string is resolved.
        val logFiles =
            logDir.listFiles()?.filter { it.name.startsWith("file.log") }?.sortedByDescending { it.lastModified() }
                ?: emptyList()
        val sb = StringBuilder()
        logFiles.forEach { file ->
            sb.append(file.readText())
            sb.append("\n")
        }
        promise.resolve(sb.toString())
    }

    fun clear() {
        if (isNotConfigured()) return
        if (!logDir.exists()) return
        // Only files whose names begin with file.log are deleted; anything else in the logs
        // directory is left in place.
        logDir.listFiles()?.filter { it.name.startsWith("file.log") }?.forEach { it.delete() }
    }
}
