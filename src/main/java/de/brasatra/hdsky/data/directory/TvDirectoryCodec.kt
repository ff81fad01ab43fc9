package de.brasatra.hdsky.data.directory

import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Inflater

import org.json.JSONObject

/**
 * TV directory codec: verified gunzip of index parts and digest verification of bodies.
 */
object TvDirectoryCodec {
    /** Upper bound for a verified body in bytes. */
    const val MAX_BODY = 8 * 1024 * 1024

    /** Upper bound for a decoded gzip payload in bytes. */
    const val MAX_COMPRESSED = 8 * 1024 * 1024

    /** Upper bound for the declared raw (inflated) size in bytes. */
    const val MAX_RAW = 32 * 1024 * 1024

    /** SHA-256 as lowercase hex. */
    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Decodes and inflates a gzip part; every failed check throws IllegalArgumentException.
     * Order: codec check, base64 length/alphabet check and decode, decoded size bound, sha-256,
     * gzip header (magic 31/139, method 8, no reserved flags) with optional FEXTRA/FNAME/FCOMMENT
     * and FHCRC, inflate bounded by the declared rawBytes, then the trailer: little-endian CRC32
     * of the inflated bytes at end-8 and the size at end-4.
     */
    fun unpack(part: JSONObject): ByteArray {
        require(part.getString("codec") == "gzip")
        val encoded = part.getString("payload")
        // Caps length at the padded Base64 size of MAX_COMPRESSED: (8388608 + 2) / 3 * 4 =
        // 11184812 characters. The multiple-of-4 rule requires padded input.
        require(encoded.length <= (MAX_COMPRESSED + 2) / 3 * 4 && encoded.length % 4 == 0)
        require(Regex("[A-Za-z0-9+/]*={0,2}").matches(encoded))
        val bytes = Base64.getDecoder().decode(encoded)
        // 18 is the smallest size that fits the 10-byte header and 8-byte trailer.
        require(bytes.size in 18 until MAX_COMPRESSED + 1)
        // The digest covers the compressed bytes, not the inflated output.
        require(hash(bytes) == part.getString("sha256"))
        fun u32Le(index: Int): Long =
            (0 until 4).fold(0L) { acc, i -> acc or ((bytes[index + i].toLong() and 0xFF) shl (8 * i)) }
        require((bytes[0].toInt() and 0xFF) == 31 && (bytes[1].toInt() and 0xFF) == 139 && bytes[2].toInt() == 8)
        val flags = bytes[3].toInt() and 0xFF
        // Bits 5 to 7 are reserved in gzip and must be zero.
        require(flags and 0xE0 == 0)
        var cursor = 10
        if (flags and 4 != 0) {
            require(cursor + 2 <= bytes.size - 8)
            // The XLEN skip is not bounded here. The next string scan, FHCRC check or the final
            // cursor check rejects overruns.
            cursor += 2 + ((bytes[cursor].toInt() and 0xFF) or ((bytes[cursor + 1].toInt() and 0xFF) shl 8))
        }
        // FNAME (8) and FCOMMENT (16) are zero-terminated strings
        for (bit in listOf(8, 16)) {
            if (flags and bit != 0) {
                while (cursor < bytes.size - 8) {
                    val sub = bytes[cursor++]
                    if (sub == 0.toByte()) break
                }
                // A name without a terminator stops at the trailer. The check after the header
                // then fails.
                require(cursor <= bytes.size - 8)
            }
        }
        if (flags and 2 != 0) {
            require(cursor + 2 <= bytes.size - 8)
            // FHCRC stores the low 16 bits of a CRC32 over every header byte before it.
            val crc16 = CRC32().apply { update(bytes, 0, cursor) }.value.toInt() and 0xFFFF
            val stored = (bytes[cursor].toInt() and 0xFF) or ((bytes[cursor + 1].toInt() and 0xFF) shl 8)
            require(crc16 == stored)
            cursor += 2
        }
        require(cursor < bytes.size - 8)
        val rawBytes = part.getInt("rawBytes")
        require(rawBytes in 1 until MAX_RAW + 1)
        val raw = ByteArray(rawBytes)
        // The input is raw deflate (nowrap) because the gzip header and trailer are parsed by
        // hand.
        val inflater = Inflater(true)
        try {
            inflater.setInput(bytes, cursor, bytes.size - cursor)
            var rawIndex = 0
            while (!inflater.finished()) {
                // If output would exceed rawBytes, the stream is larger than declared.
                require(rawIndex < rawBytes)
                val produced = inflater.inflate(raw, rawIndex, rawBytes - rawIndex)
                // Zero output means the input is truncated or needs a dictionary. Without this
                // check the loop would spin.
                require(produced > 0)
                rawIndex += produced
            }
            // The deflate data must end exactly where the 8-byte trailer begins, with no extra
            // bytes or members.
            require(rawIndex == rawBytes && cursor + inflater.bytesRead.toInt() == bytes.size - 8)
        } finally {
            // Frees native zlib memory, including when a check throws.
            inflater.end()
        }
        // ISIZE is the size modulo 2^32. Since rawBytes is at most 32 MiB, a direct comparison is
        // exact.
        require(u32Le(bytes.size - 4) == rawBytes.toLong())
        require(u32Le(bytes.size - 8) == CRC32().apply { update(raw) }.value)
        return raw
    }

    /**
     * Bounded UTF-8 bytes of the body, checked against the expected digest.
     */
    fun verifyBody(body: String, digest: String): ByteArray {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The size limit and digest apply to the UTF-8 bytes, not to the character count.
        require(bytes.size <= MAX_BODY && hash(bytes) == digest)
        return bytes
    }
}
