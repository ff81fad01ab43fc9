package de.brasatra.hdsky.media

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import org.json.JSONObject

/**
 * Records uncaught exceptions as small JSON reports: exception class chain (up to
 * six causes), the top 14 frames of each, app version, device and timestamp.
 * Reports are stored locally, queued for upload, and only the ten newest are kept.
 */
object ClientCrashLog {
    @Volatile
    private var installed = false

    @Synchronized
    fun install(context: Context) {
        // A second install would wrap this handler in itself and record each crash twice.
        if (installed) return
        val dir = File(context.filesDir, "client-diagnostics")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                dir.mkdirs()
                // The throwable plus up to five causes, so "frames" holds at most 6 × 14 = 84
                // lines.
                val chain = generateSequence(throwable) { it.cause }.take(6).toList()
                val text = JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("version", "0.1.26")
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("thread", thread.name)
                    .put("types", chain.joinToString(" > ") { it.javaClass.name })
                    .put("frames", chain.flatMap { error -> error.stackTrace.take(14).map { it.toString() } }.joinToString("\n"))
                File(dir, "crash-${System.currentTimeMillis()}.json").writeText(text.toString())
                ClientDiagnosticsUpload.enqueue(context, "crash", text)
                dir.listFiles().orEmpty().sortedByDescending { it.lastModified() }.drop(10).forEach { it.delete() }
            }
            // With no previous handler, the process is killed rather than left running after the
            // crash.
            previous?.uncaughtException(thread, throwable) ?: Process.killProcess(Process.myPid())
        }
        installed = true
    }
}
