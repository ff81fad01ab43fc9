/*
 * Counts bytes as the caller reads the wrapped stream and throws once the running total passes the
 * limit, so the check happens during reading.
 */
package de.brasatra.hdsky.data.directory

object TvDirectoryTransport {
    // Wraps a directory response so that reading more than `limit` bytes fails.
    fun bounded(input: java.io.InputStream, limit: Long = 16 * 1024 * 1024L): java.io.InputStream =
        object : java.io.FilterInputStream(input) {
            private var total = 0L
            private fun count(n: Int) {
                // End of stream (-1) and empty reads add nothing.
                if (n <= 0) return
                total += n
                // Throws IllegalArgumentException rather than IOException; with the default
                // 16,777,216-byte limit, the read that brings the total to 16,777,217 fails.
                require(total <= limit) { "Directory response too large" }
            }
            @Throws(java.io.IOException::class)
            override fun read(): Int = super.read().also { if (it >= 0) count(1) }
            @Throws(java.io.IOException::class)
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
                `in`.read(bytes, offset, length).also(::count)
        }
}
