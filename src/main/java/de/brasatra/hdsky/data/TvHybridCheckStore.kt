/*
 * Persists one JSON object per key as an AtomicFile in the app's files directory, so a write
 * either fully replaces the previous content or leaves it intact.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.model.EmbySession
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

internal class TvHybridCheckStore(private val context: Context) {
    private fun file(key: String) = AtomicFile(File(context.filesDir, "tv-check-$key.json"))

    /**
     * Copies data stored under the older token-based key to the stable key once; an existing
     * stable file is never overwritten and the legacy file is left in place.
     */
    fun migrateLegacy(session: EmbySession, stableKey: String) {
        if (file(stableKey).baseFile.exists()) return
        val legacyKey = tvCacheHash("${session.serverUrl}|${session.userId}|${session.accessToken}")
        if (file(legacyKey).baseFile.exists()) write(stableKey, read(legacyKey))
    }

    /**
     * Any failure, such as a missing file, malformed JSON or content over 65,536 bytes, yields an
     * empty object instead of an exception.
     */
    fun read(key: String): JSONObject = runCatching {
        file(key).openRead().use {
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                require(bytes.size() + count <= 65_536)
                bytes.write(buffer, 0, count)
            }
            JSONObject(bytes.toString("UTF-8"))
        }
    }.getOrDefault(JSONObject())

    fun write(key: String, value: JSONObject) {
        val atomic = file(key)
        val output = atomic.startWrite()
        try {
            output.write(value.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // Discards the partial write and rethrows, keeping the previous file.
            atomic.failWrite(output)
            throw error
        }
    }
}
