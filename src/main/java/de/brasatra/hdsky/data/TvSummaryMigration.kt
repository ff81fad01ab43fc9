/*
 * Copies a legacy TV summary file into a new target, but only when its content passes the scope
 * check and the public-body check.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.data.directory.TvDirectoryPublicBody
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.io.OutputStreamWriter

fun migrateTvSummary(
    context: Context,
    session: EmbySession,
    scope: TvHybridScope,
    target: AtomicFile,
) {
    // The legacy name hashes only server key and user id, and this file is left in place whether
    // or not the copy succeeds.
    val legacy =
        AtomicFile(
            File(
                context.filesDir,
                "tv-summary-${tvCacheHash("${scope.serverKey}|${session.userId}")}.json",
            ),
        )
    // Any failure leaves the target untouched.
    runCatching {
        val root = legacy.openRead().bufferedReader().use(TvHybridJson::read)
        // Content that fails either check throws before the target is opened, so nothing is
        // written.
        require(scope.permits(root))
        TvDirectoryPublicBody.requirePublic(root)
        val output = target.startWrite()
        try {
            TvHybridJson.write(OutputStreamWriter(output, Charsets.UTF_8), root)
            target.finishWrite(output)
        } catch (error: Throwable) {
            target.failWrite(output)
            throw error
        }
    }
}
