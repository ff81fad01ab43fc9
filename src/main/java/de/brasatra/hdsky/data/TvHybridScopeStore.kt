/*
 * Persists each session's verified scope as an atomic JSON file under filesDir and reads it back
 * only while fresh. invalidate deletes the file, and the verify step calls it on mismatch.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile

import de.brasatra.hdsky.model.EmbySession

import java.io.File
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

// 作用域保存在以会话哈希命名的文件 proof 中。
class TvHybridScopeStore(private val context: Context, private val now: () -> Long = System::currentTimeMillis) {
    private fun proof(session: EmbySession): AtomicFile {
        // Server URL, user id and access token are joined with | and hashed, so a new token yields
        // a different file and the old proof is not found.
        val key = MessageDigest.getInstance("SHA-256").digest(listOf(session.serverUrl, session.userId, session.accessToken).joinToString("|").toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return AtomicFile(File(context.filesDir, "tv-scope-$key.json"))
    }

    /**
     * Roots are sorted for a stable file. A failed write is discarded with failWrite and rethrown,
     * leaving any previous file in place.
     */
    fun save(session: EmbySession, scope: TvHybridScope) { val file = proof(session); val stream = file.startWrite(); try { stream.write(JSONObject().put("serverKey", scope.serverKey).put("rootIDs", JSONArray(scope.roots.sorted())).put("verifiedAt", now()).toString().toByteArray(Charsets.UTF_8)); file.finishWrite(stream) } catch (failure: Throwable) { file.failWrite(stream); throw failure } }

    fun invalidate(session: EmbySession) = proof(session).delete()

    // 超过 7 天或文件损坏时返回 null，但不删除文件。
    fun load(session: EmbySession): TvHybridScope? = runCatching {
        // A missing file throws here, and runCatching turns that into null.
        val input = proof(session).openRead()
        val value = input.bufferedReader().use { TvHybridJson.read(it) }
        val age = now() - value.getLong("verifiedAt")
        // Age must lie in [0, 604,800,000) ms, so a verifiedAt in the future is rejected too.
        require(age in 0 until 7L * 24 * 60 * 60 * 1_000)
        val array = value.getJSONArray("rootIDs")
        TvHybridScope(value.getString("serverKey"), (0 until array.length()).map(array::getString).toSet())
    }.getOrNull()
}
