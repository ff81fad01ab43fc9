/*
 * Caches byte blocks on disk, one file per offset, in a directory named by the SHA-256 of an
 * identity string. A read returns a block only if its size matches, and refreshes its timestamp. A
 * write goes through a temp file and then trims the whole store, oldest first.
 */
package de.brasatra.hdsky.media.iso

import java.io.File

internal class IsoStructureStore(root: File, identity: String) {
    private val base = File(root, "iso-structure-v1")
    private val directory = File(base, isoHash(identity))
    /**
     * The lock lives in the companion object, so all instances share it.
     */
    companion object { private val lock = Object() }

    fun read(offset: Long, expected: Int): ByteArray? = synchronized(lock) {
        File(directory, "$offset.blk").takeIf { it.isFile && it.length() == expected.toLong() }
            ?.runCatching { readBytes().also { setLastModified(System.currentTimeMillis()) } }?.getOrNull()
    }

    fun write(offset: Long, data: ByteArray) {
        synchronized(lock) {
            val used = directory.listFiles().orEmpty().sumOf { it.length() }
            // Skips the write when it would push this identity's directory past 8 MiB.
            if (used + data.size > 8_388_608L) return
            runCatching {
                directory.mkdirs()
                File(directory, "$offset.blk").let { finalFile ->
                    val temp = File(directory, "$offset.tmp")
                    temp.writeBytes(data)
                    if (!temp.renameTo(finalFile)) temp.delete()
                }
                var total = base.walkTopDown().filter { it.isFile }.sumOf { it.length() }
                if (total > 64L * 1024 * 1024) {
                    // Deletes the oldest-modified files first, and stops once the total is at most
                    // 64 MiB.
                    base.walkTopDown().filter { it.isFile }.sortedBy { it.lastModified() }.forEach {
                        if (total <= 64L * 1024 * 1024) return@forEach
                        val length = it.length()
                        if (it.delete()) total -= length
                    }
                }
            }
        }
    }
}
