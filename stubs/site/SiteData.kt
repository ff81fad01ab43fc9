/*
 * Stand-in for the tracker web site (not the real site): the data it serves. It reads
 * stubs/site/site-data.tsv (categories, users, torrents) and makes from each torrent a real bencoded
 * .torrent file and a small generated poster image. SiteStub.kt serves them over HTTP.
 */
package stubs.site

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

class SiteCategory(val id: Int, val name: String)

class SiteUser(val uid: Int, val name: String, val password: String) {
    /** The cookie value the site sets at sign-in; a cookie is valid only with this value. */
    val securePass: String get() = hex("sha-256", "$uid:$password:session").take(32)
    val passkey: String get() = hex("sha-1", "$uid:$password:passkey").take(32)
}

class SiteTorrentData(
    val id: Long,
    val category: SiteCategory,
    val added: LocalDateTime,
    val title: String,
    val subtitle: String,
    val sizeBytes: Long,
    val seeders: Int,
    val leechers: Int,
    val completed: Int,
    val promotion: String,
    val uploader: SiteUser,
    val description: String,
) {
    val addedText: String get() = added.format(DATE_FORMAT)

    /** Medium, codecs, resolution and group read from the release title. */
    val releaseFields: List<Pair<String, String>>
        get() {
            val tokens = title.split('.', ' ')
            fun first(vararg names: String) = tokens.firstOrNull { token -> names.any { token.equals(it, true) } }.orEmpty()
            return listOf(
                "媒介" to first("WEB-DL", "BluRay", "HDTV", "UHD"),
                "编码" to first("H264", "H265", "x264", "x265", "HEVC"),
                "音频编码" to first("AAC", "DTS", "TrueHD", "DDP5"),
                "分辨率" to (Regex("""\d{3,4}[pi]""").find(title)?.value.orEmpty()),
                "制作组" to title.substringAfterLast('-', ""),
            ).filter { it.second.isNotBlank() }
        }

    /**
     * A single-file private torrent. The pieces are hashes made from the id and piece index (the
     * site holds no payload), one for each piece of the size the data gives.
     */
    fun torrentFile(announce: String): ByteArray {
        var pieceLength = 256L * 1024
        while (sizeBytes / pieceLength > 1500) pieceLength *= 2
        val pieceCount = ((sizeBytes + pieceLength - 1) / pieceLength).toInt()
        val pieces = ByteArrayOutputStream()
        repeat(pieceCount) { pieces.write(digest("sha-1", "$id:$title:$it")) }
        val info = sortedMapOf<String, Any>(
            "length" to sizeBytes,
            "name" to "$title.mkv",
            "piece length" to pieceLength,
            "pieces" to pieces.toByteArray(),
            "private" to 1L,
        )
        val root = sortedMapOf<String, Any>(
            "announce" to announce,
            "comment" to subtitle,
            "created by" to "site stand-in",
            "creation date" to added.toEpochSecond(ZoneOffset.UTC),
            "info" to info,
        )
        return ByteArrayOutputStream().also { bencode(root, it) }.toByteArray()
    }

    /** A 120x180 PNG: the category's colour, with a band whose height follows the id. */
    fun posterPng(): ByteArray {
        val image = BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB)
        val base = Color.getHSBColor((category.id % 7) / 7f, 0.55f, 0.75f)
        val band = Color.getHSBColor((category.id % 7) / 7f, 0.35f, 0.95f)
        val bandTop = 20 + (id % 8).toInt() * 15
        for (y in 0 until 180) for (x in 0 until 120) {
            image.setRGB(x, y, (if (y in bandTop until bandTop + 24) band else base).rgb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

class SiteData(val categories: List<SiteCategory>, val users: List<SiteUser>, val torrents: List<SiteTorrentData>) {
    fun torrent(id: Long): SiteTorrentData? = torrents.firstOrNull { it.id == id }

    companion object {
        /** stubs/site/site-data.tsv under the project's root (the working directory). */
        fun load(file: File = File("stubs/site/site-data.tsv")): SiteData {
            val sections = mutableMapOf<String, MutableList<List<String>>>()
            var section = ""
            file.readLines(Charsets.UTF_8).filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                if (line.startsWith("[")) section = line.trim('[', ']') else sections.getOrPut(section) { mutableListOf() } += line.split('\t')
            }
            val categories = sections["categories"].orEmpty().map { SiteCategory(it[0].toInt(), it[1]) }
            val users = sections["users"].orEmpty().map { SiteUser(it[0].toInt(), it[1], it[2]) }
            val torrents = sections["torrents"].orEmpty().map { f ->
                SiteTorrentData(
                    id = f[0].toLong(),
                    category = categories.first { it.id == f[1].toInt() },
                    added = LocalDateTime.parse(f[2], DATE_FORMAT),
                    title = f[3],
                    subtitle = f[4],
                    sizeBytes = f[5].toLong(),
                    seeders = f[6].toInt(),
                    leechers = f[7].toInt(),
                    completed = f[8].toInt(),
                    promotion = f[9].takeUnless { it == "-" }.orEmpty(),
                    uploader = users.first { it.name == f[10] },
                    description = f[11],
                )
            }
            return SiteData(categories, users, torrents)
        }
    }
}

internal val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun digest(algorithm: String, text: String): ByteArray =
    MessageDigest.getInstance(algorithm).digest(text.toByteArray(Charsets.UTF_8))

internal fun hex(algorithm: String, text: String): String = digest(algorithm, text).joinToString("") { "%02x".format(it) }

/** Bencoding: integers, byte strings (UTF-8 for text), and dictionaries with sorted keys. */
internal fun bencode(value: Any, out: ByteArrayOutputStream) {
    when (value) {
        is Long -> out.write("i${value}e".toByteArray())
        is String -> bencode(value.toByteArray(Charsets.UTF_8), out)
        is ByteArray -> { out.write("${value.size}:".toByteArray()); out.write(value) }
        is Map<*, *> -> {
            out.write('d'.code)
            value.forEach { (key, item) -> bencode(key as String, out); bencode(item!!, out) }
            out.write('e'.code)
        }
        else -> error("cannot bencode $value")
    }
}
