// Part of the disc-index server stand-in: reads a Blu-ray disc image the way that server must, from an .iso
// file (its ISO 9660 directory tree, as hybrid ISO 9660/UDF images carry it) or from a folder that holds
// BDMV/. It takes the playlists from BDMV/PLAYLIST/*.mpls (play items with their clips and times, the STN
// table's streams, the chapter marks) and the clips from BDMV/STREAM/*.m2ts.
// stubs/discindex/sample-disc.iso is such an image: a 2 s H.264 + AC-3 clip (PIDs 0x1011, 0x1100), a main
// playlist 00000 with two chapters and a short playlist 00001.
package stubs.discindex

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/** A file inside the disc: bytes [offset, offset + size) of [file]. */
class DiscFile(val file: File, val offset: Long, val size: Long) {
    fun read(): ByteArray = RandomAccessFile(file, "r").use { raf ->
        ByteArray(size.toInt()).also { raf.seek(offset); raf.readFully(it) }
    }
}

class DiscTrack(val kind: String, val pid: Int, val streamType: Int, val codec: String, val language: String, val channels: Int, val sampleRate: Int)

class DiscPlaylist(
    val number: Int,
    val clips: List<String>,
    val durationMs: Long,
    val chapterCount: Int,
    val angleCount: Int,
    val tracks: List<DiscTrack>,
)

class BluRayDisc(private val files: Map<String, DiscFile>) {
    val playlists: List<DiscPlaylist> = files.keys
        .filter { it.startsWith("BDMV/PLAYLIST/") && it.endsWith(".MPLS") }
        .sorted()
        .map { name -> parseMpls(name.substringAfterLast('/').substringBefore('.').toInt(), files.getValue(name).read()) }

    /** The clips' bytes in play order, as segments of the image. */
    fun clipFiles(playlist: DiscPlaylist): List<DiscFile> =
        playlist.clips.map { files["BDMV/STREAM/$it.M2TS"] ?: error("clip $it.m2ts is missing") }

    companion object {
        /** Paths are kept upper-case without ISO 9660 version suffixes, e.g. "BDMV/STREAM/00000.M2TS". */
        fun open(image: File): BluRayDisc = BluRayDisc(if (image.isDirectory) folderFiles(image) else isoFiles(image))

        private fun folderFiles(root: File): Map<String, DiscFile> = root.walkTopDown().filter { it.isFile }
            .associate { it.relativeTo(root).invariantSeparatorsPath.uppercase() to DiscFile(it, 0L, it.length()) }

        private fun isoFiles(image: File): Map<String, DiscFile> = RandomAccessFile(image, "r").use { raf ->
            fun sector(lba: Long, length: Int): ByteBuffer =
                ByteBuffer.wrap(ByteArray(length).also { raf.seek(lba * 2048); raf.readFully(it) })
            val descriptor = sector(16, 2048)
            require(String(descriptor.array(), 1, 5, Charsets.US_ASCII) == "CD001" && descriptor.get(0).toInt() == 1) {
                "no ISO 9660 primary volume descriptor"
            }
            val result = LinkedHashMap<String, DiscFile>()
            fun walk(lba: Long, size: Int, prefix: String) {
                val dir = sector(lba, size)
                var at = 0
                while (at < size) {
                    val length = dir.get(at).toInt() and 0xff
                    if (length == 0) { at = (at / 2048 + 1) * 2048; continue }
                    val extent = dir.le32(at + 2)
                    val dataLength = dir.le32(at + 10)
                    val isDir = dir.get(at + 25).toInt() and 2 != 0
                    val nameLength = dir.get(at + 32).toInt() and 0xff
                    val raw = String(dir.array(), at + 33, nameLength, Charsets.US_ASCII)
                    if (nameLength > 1 || (raw != "\u0000" && raw != "\u0001")) {
                        val name = raw.substringBefore(';').trimEnd('.').uppercase()
                        if (isDir) walk(extent, dataLength.toInt(), "$prefix$name/")
                        else result["$prefix$name"] = DiscFile(image, extent * 2048, dataLength)
                    }
                    at += length
                }
            }
            val root = 156
            walk(descriptor.le32(root + 2), descriptor.le32(root + 10).toInt(), "")
            result
        }

        /** An MPLS playlist: PlayList() with its PlayItems and their STN tables, then PlayListMark(). */
        private fun parseMpls(number: Int, bytes: ByteArray): DiscPlaylist {
            val data = ByteBuffer.wrap(bytes)
            require(String(bytes, 0, 4, Charsets.US_ASCII) == "MPLS") { "not an MPLS playlist" }
            val playlistAt = data.getInt(8)
            val marksAt = data.getInt(12)
            val itemCount = data.getShort(playlistAt + 6).toInt()
            var at = playlistAt + 10
            val clips = ArrayList<String>()
            var ticks = 0L
            var angles = 1
            val tracks = ArrayList<DiscTrack>()
            repeat(itemCount) { item ->
                val itemLength = data.getShort(at).toInt() and 0xffff
                clips += String(bytes, at + 2, 5, Charsets.US_ASCII)
                val multiAngle = data.getShort(at + 11).toInt() and 0x10 != 0
                ticks += (data.getInt(at + 18).toLong() and 0xffffffffL) - (data.getInt(at + 14).toLong() and 0xffffffffL)
                var stnAt = at + 34
                if (multiAngle) {
                    val count = bytes[stnAt].toInt() and 0xff
                    angles = maxOf(angles, count)
                    stnAt += 2 + (count - 1) * 10
                }
                if (item == 0) tracks += parseStn(data, stnAt)
                at += 2 + itemLength
            }
            val marks = data.getShort(marksAt + 4).toInt()
            val chapters = (0 until marks).count { bytes[marksAt + 6 + it * 14 + 1].toInt() == 1 }
            // Play item times count 45 kHz ticks.
            return DiscPlaylist(number, clips, ticks / 45, chapters, angles, tracks)
        }

        /** The STN table's audio (primary) and presentation-graphics streams; video and the rest are skipped. */
        private fun parseStn(data: ByteBuffer, start: Int): List<DiscTrack> {
            // Only the first three groups are read (primary video, primary audio, PG/text): later groups
            // carry extra fields.
            val counts = (0 until 3).map { data.get(start + 4 + it).toInt() and 0xff }
            var at = start + 16
            val tracks = ArrayList<DiscTrack>()
            counts.forEachIndexed { group, count ->
                repeat(count) {
                    val entryLength = data.get(at).toInt() and 0xff
                    val pid = when (data.get(at + 1).toInt()) {
                        1 -> data.getShort(at + 2).toInt() and 0xffff
                        2 -> data.getShort(at + 4).toInt() and 0xffff
                        else -> data.getShort(at + 3).toInt() and 0xffff
                    }
                    at += 1 + entryLength
                    val attributesLength = data.get(at).toInt() and 0xff
                    val coding = data.get(at + 1).toInt() and 0xff
                    val language = { offset: Int -> String(data.array(), at + offset, 3, Charsets.US_ASCII) }
                    when (group) {
                        1 -> {
                            val format = data.get(at + 2).toInt() and 0xff
                            tracks += DiscTrack(
                                "audio", pid, coding, CODECS[coding] ?: "unknown", language(3),
                                CHANNELS[format shr 4] ?: 0, RATES[format and 0x0f] ?: 0,
                            )
                        }
                        2 -> tracks += if (coding == 0x92) {
                            DiscTrack("subtitle", pid, coding, "text", language(3), 0, 0)
                        } else {
                            DiscTrack("subtitle", pid, coding, "pgs", language(2), 0, 0)
                        }
                    }
                    at += 1 + attributesLength
                }
            }
            return tracks
        }

        /** ISO 9660 keeps both byte orders; this reads the little-endian copy. */
        private fun ByteBuffer.le32(at: Int): Long = Integer.reverseBytes(getInt(at)).toLong() and 0xffffffffL

        private val CODECS = mapOf(
            0x80 to "lpcm", 0x81 to "ac3", 0x82 to "dts", 0x83 to "truehd", 0x84 to "eac3",
            0x85 to "dts-hd", 0x86 to "dts-hd-ma", 0xa1 to "eac3", 0xa2 to "dts-hd",
        )
        private val CHANNELS = mapOf(1 to 1, 3 to 2, 6 to 6, 12 to 8)
        private val RATES = mapOf(1 to 48_000, 4 to 96_000, 5 to 192_000, 12 to 192_000, 14 to 96_000)
    }
}
