/*
 * Keeps one chosen subtitle file per key. save copies a local file into the selected-subtitles
 * directory and records its absolute path in a per-key selection file. selected reads that path
 * back and checks it before returning a file Uri.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest

class TvLocalSubtitles(context: Context) {
    private val root = File(context.filesDir, "selected-subtitles").apply { mkdirs() }

    private fun selection(key: String): File {
        // Hex of the SHA-256 gives a fixed-length file name for any key.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(root, "$digest.selection")
    }

    // Only files stored directly inside the subtitle directory are accepted.
    fun selected(key: String): Uri? = runCatching {
        // A missing selection file, or a target that is gone or empty, yields null.
        File(selection(key).readText()).takeIf { it.canonicalFile.parentFile == root.canonicalFile && it.isFile && it.length() > 0L }?.let(Uri::fromFile)
    }.getOrNull()

    fun save(key: String, uri: Uri): Uri {
        require(uri.scheme == "file")
        val source = File(requireNotNull(uri.path))
        val target = File(root, source.name)
        // The copy is skipped when the source already is the target file.
        if (source.canonicalPath != target.canonicalPath) source.copyTo(target, overwrite = true)
        // AtomicFile replaces the selection only on finishWrite; on error, failWrite drops the
        // partial write and the old selection stays.
        AtomicFile(selection(key)).run {
            val stream = startWrite()
            try { stream.write(target.absolutePath.toByteArray()); finishWrite(stream) } catch (error: Exception) { failWrite(stream); throw error }
        }
        return Uri.fromFile(target)
    }
}
