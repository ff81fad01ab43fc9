/*
 * Keeps validated directory pages as JSON files on disk, one file per Key, inside a directory
 * named by a SHA-256 of the session and scope identity. read falls back to an older directory
 * layout and copies any page found there into the current one. save writes atomically and then
 * trims the directory to a total size. Both pass bytes through counting streams capped at
 * PAGE_LIMIT.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.data.directory.TvDirectoryPublicBody
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

class TvDirectoryPageCache(
    context: Context,
    session: EmbySession,
    scope: TvHybridScope,
) {
    /**
     * Identifies one page, and all five fields feed the file-name hash, so a null season or
     * episode enters it as the text null.
     */
    data class Key(
        val work: String,
        val version: String,
        val season: Int?,
        val page: Int,
        val episode: Int?,
    )

    /**
     * Hashing the identity string makes the directory name a fixed 64 hex characters.
     */
    private val root = File(
        context.filesDir,
        "tv-directory-pages-v1/${hash("public-v2|${tvPublicCacheIdentity(session, scope)}")}",
    )
    /**
     * Older layout keyed by server, user, access token and sorted roots; only read looks here, and
     * save never writes into it.
     */
    private val legacyRoot = File(
        context.filesDir,
        "tv-directory-pages-v1/${hash("${scope.serverKey}|${session.userId}|${session.accessToken}|${scope.roots.sorted()}")}",
    )

    private fun file(key: Key): AtomicFile =
        AtomicFile(File(root, "${hash("${key.work}|${key.version}|${key.season}|${key.page}|${key.episode}")}.json"))

    /**
     * Any failure inside runCatching, such as a missing file, malformed JSON, an oversized page or
     * a failed check, makes read return null.
     */
    fun read(key: Key): JSONObject? = runCatching {
        if (key.work.isBlank() || key.version.isBlank()) return null
        val current = file(key)
        /**
         * The legacy file has the same hashed name, so only the parent directory differs.
         */
        val source = if (current.baseFile.exists()) current else AtomicFile(File(legacyRoot, current.baseFile.name))
        val value = source.openRead().use { input ->
            TvHybridJson.read(BoundedInput(input).reader(Charsets.UTF_8))
        }
        validate(value, key)
        // A page found only under the legacy root is copied into the current root.
        if (source.baseFile != current.baseFile) save(key, value)
        validate(value, key)
        /**
         * Touching the file marks it as recently used, which pushes it later in save's eviction
         * order.
         */
        current.baseFile.setLastModified(System.currentTimeMillis())
        value
    }.getOrNull()

    /**
     * When validation or the size cap fails, this throws and the file already stored for this key
     * stays in place.
     */
    @Throws(IOException::class, JSONException::class)
    fun save(key: Key, value: JSONObject) {
        validate(value, key)
        root.mkdirs()
        val current = file(key)
        val output = current.startWrite()
        try {
            BoundedOutput(output).writer(Charsets.UTF_8).also {
                TvHybridJson.write(it, value)
            }
            current.finishWrite(output)
        } catch (e: Throwable) {
            // failWrite discards the partial new file, so readers keep seeing the previous one.
            current.failWrite(output)
            throw e
        }
        // Evict least recently used pages, never the one just written, until the total fits.
        var total = root.listFiles().orEmpty().sumOf { it.length() }
        root.listFiles().orEmpty()
            .filter { it != current.baseFile }
            .sortedBy { it.lastModified() }
            .forEach { old ->
                if (total <= TOTAL_LIMIT) return@forEach
                val size = old.length()
                // A failed delete leaves total unchanged, and the loop moves on to the next file.
                if (old.delete()) total -= size
            }
    }

    /**
     * A failed require throws IllegalArgumentException; read turns it into null and save passes it
     * to the caller.
     */
    private fun validate(value: JSONObject, key: Key) {
        TvDirectoryPublicBody.requirePublic(value)
        require(key.work.isNotBlank() && key.version.isNotBlank() && key.page >= 0)
        // contentVersion must match exactly, so a page stored for another version is rejected.
        require(value.optString("contentVersion") == key.version)
        require(value.optJSONObject("directory")?.optString("id") == key.work)
        require(value.has("relatedItems") && value.has("seasons"))
    }

    /**
     * Throws once more than PAGE_LIMIT bytes have been read, which stops an oversized file before
     * it is fully parsed.
     */
    private class BoundedInput(input: InputStream) : FilterInputStream(input) {
        private var count = 0L
        override fun read(): Int = `in`.read().also { if (it >= 0) checkSize(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            `in`.read(b, off, len).also { if (it > 0) checkSize(it) }
        private fun checkSize(n: Int) {
            count += n
            require(count <= PAGE_LIMIT)
        }
    }

    /**
     * The size is checked before forwarding, so no byte past the limit is written.
     */
    private class BoundedOutput(output: OutputStream) : FilterOutputStream(output) {
        private var count = 0L
        override fun write(b: Int) {
            checkSize(1)
            out.write(b)
        }
        override fun write(b: ByteArray, off: Int, len: Int) {
            checkSize(len)
            out.write(b, off, len)
        }
        private fun checkSize(n: Int) {
            count += n
            require(count <= PAGE_LIMIT)
        }
    }

    companion object {
        /**
         * 8 MiB per page and 64 MiB for the whole directory.
         */
        private const val PAGE_LIMIT = 8L * 1024L * 1024L
        private const val TOTAL_LIMIT = 64L * 1024L * 1024L

        /**
         * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters.
         */
        private fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
