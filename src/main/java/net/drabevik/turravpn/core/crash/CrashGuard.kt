package net.drabevik.turravpn.core.crash

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records uncaught crashes into a file in the app's files directory,
 * then hands them on to the previous handler.
 */
object CrashGuard {

    private const val FILE = "crash.log"
    private const val MAX_BYTES = 256_000L

    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The application context is taken once at install, so the handler does not keep a
        // reference to the caller's context.
        val dir = context.applicationContext.filesDir
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { append(dir, thread, throwable) }
            // The previous handler runs even when writing the log fails, because runCatching above
            // swallows that failure.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun append(dir: File, thread: Thread, throwable: Throwable) {
        val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val now = "---- $stamp thread=${thread.name} ----\n$stack\n\n"
        val f = File(dir, FILE)
        // The log is started afresh once it grows past the limit.
        if (f.exists() && f.length() > MAX_BYTES) runCatching { f.delete() }
        // appendText creates the file again after the size-limit delete.
        f.appendText(now)
        Log.e("CrashGuard", "uncaught on ${thread.name}", throwable)
    }
}
