/*
 * Builds a minimal Blu-ray disc image on disk and keeps its bytes. ffmpeg writes an M2TS clip, the
 * init block scans it for PES timestamps and key frames, and the Bytes writer assembles the index,
 * movie object, playlist and clip info files from those values. genisoimage then packs the tree,
 * and the temporary directory is deleted. entryPoints is filled during the scan before clipInfo
 * reads it, so that order must stay.
 */
package de.brasatra.hdsky.media.iso

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/**
 * A small Blu-ray disc image made at test time: ffmpeg encodes a 3 s H.264 M2TS clip (PID 0x1011,
 * a key frame every second), this writes index.bdmv, MovieObject.bdmv, PLAYLIST/00000.mpls (two
 * chapter marks) and CLIPINF/00000.clpi (EP map of the clip's key frames), and genisoimage packs
 * them as a UDF image.
 */
class BluRayDiscImage {
    /**
     * Every 192-byte packet is a 4-byte M2TS header followed by a 188-byte transport stream
     * packet.
     */
    val clip: ByteArray
    /** (PTS at 90 kHz, source packet number) of each key frame. */
    val entryPoints = mutableListOf<Pair<Long, Int>>()
    val image: ByteArray

    init {
        val dir = Files.createTempDirectory("bdmv").toFile()
        val bdmv = File(dir, "disc/BDMV")
        val stream = File(bdmv, "STREAM/00000.m2ts").apply { parentFile.mkdirs() }
        run(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:size=64x48:rate=10", "-t", "3",
            "-c:v", "libx264", "-g", "10", "-bf", "0", "-pix_fmt", "yuv420p", "-mpegts_m2ts_mode", "1",
            "-mpegts_start_pid", "0x1011", "-mpegts_pmt_start_pid", "0x100", "-f", "mpegts", stream.path
        )
        clip = stream.readBytes()
        val times = mutableListOf<Long>()
        // A trailing partial packet is ignored because of the integer division.
        for (packet in 0 until clip.size / 192) {
            val at = packet * 192 + 4
            val pid = (clip[at + 1].toInt() and 0x1F shl 8) or (clip[at + 2].toInt() and 0xFF)
            // Only packets on the video PID with the payload-unit-start bit (0x40) set begin a PES
            // packet.
            if (pid != 0x1011 || clip[at + 1].toInt() and 0x40 == 0) continue
            val adaptation = clip[at + 3].toInt() and 0x20 != 0
            // The PES header begins after the 4-byte TS header and, when the adaptation bit 0x20
            // is set, after the adaptation field's length byte plus that length.
            val pes = at + 4 + if (adaptation) 1 + (clip[at + 4].toInt() and 0xFF) else 0
            val b = { i: Int -> clip[pes + i].toLong() and 0xFF }
            // The 33-bit PTS is spread over PES bytes 9 to 13 with marker bits between. The shifts
            // remove those marker bits and join the pieces.
            val pts = (b(9) shr 1 and 7 shl 30) or (b(10) shl 22) or (b(11) shr 1 shl 15) or (b(12) shl 7) or (b(13) shr 1)
            times += pts
            // A key frame is a PES start whose adaptation field is non-empty and has the random
            // access flag (0x40) set.
            if (adaptation && clip[at + 4].toInt() != 0 && clip[at + 5].toInt() and 0x40 != 0) entryPoints += pts to packet
        }
        // Halving turns 90 kHz into 45 kHz. The out time adds 9000 ticks (one 10 fps frame) to the
        // last PTS, so a max PTS of 396000 gives (396000 + 9000) / 2 = 202500.
        val inTime = times.min() / 2
        val outTime = (times.max() + 9000) / 2
        File(bdmv, "index.bdmv").writeBytes(indexBdmv())
        File(bdmv, "MovieObject.bdmv").writeBytes(movieObjects())
        File(bdmv, "PLAYLIST/00000.mpls").apply { parentFile.mkdirs() }.writeBytes(playlist(inTime, outTime))
        File(bdmv, "CLIPINF/00000.clpi").apply { parentFile.mkdirs() }
            .writeBytes(clipInfo(clip.size / 192, inTime, outTime))
        val iso = File(dir, "disc.iso")
        // Packing the parent of BDMV puts BDMV at the root of the image.
        run("genisoimage", "-quiet", "-udf", "-V", "DISC", "-o", iso.path, bdmv.parent)
        image = iso.readBytes()
        dir.deleteRecursively()
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        // A non-zero exit throws with the command name and its combined output.
        check(process.waitFor() == 0) { "${command[0]}: $output" }
    }

    /**
     * A big-endian writer whose methods return the same instance so calls chain. u8 writes only
     * the low byte of each value.
     */
    private class Bytes : ByteArrayOutputStream() {
        fun u8(vararg values: Int) = apply { values.forEach { write(it) } }
        fun u16(value: Int) = u8(value shr 8 and 0xFF, value and 0xFF)
        fun u32(value: Long) = apply { u16((value shr 16).toInt() and 0xFFFF); u16(value.toInt() and 0xFFFF) }
        fun zeros(count: Int) = apply { write(ByteArray(count)) }
        fun text(value: String) = apply { write(value.toByteArray()) }
        /** A block with its 32-bit length in front. */
        fun block(body: Bytes) = apply { u32(body.size().toLong()); write(body.toByteArray()) }
    }

    /** File type and version, four 32-bit addresses, zeros up to byte 40. */
    private fun header(type: String, vararg addresses: Long) =
        Bytes().text(type).apply { addresses.forEach { u32(it) } }.let { it.zeros(40 - it.size()) }

    /**
     * Twelve bytes: a 32-bit word with bit 30 set, a zero 16-bit field, the object reference, and
     * four zero bytes.
     */
    private fun hdmvObject(reference: Int) = Bytes().u32(1L shl 30).u16(0).u16(reference).u32(0)

    private fun indexBdmv(): ByteArray {
        // First play and top menu name no object; title 1 runs movie object 0.
        val index = Bytes().apply {
            write(hdmvObject(0xFFFF).toByteArray()); write(hdmvObject(0xFFFF).toByteArray())
            u16(1); write(hdmvObject(0).toByteArray())
        }
        // The first address, 78, is where the index block starts: the 40-byte header plus the
        // 4-byte length and 34 bytes of the block before it.
        return header("INDX0200", 78, 0).block(Bytes().zeros(34)).block(index).toByteArray()
    }

    /** One movie object with one command: PlayPL 0. */
    private fun movieObjects() = header("MOBJ0200", 0)
        .block(Bytes().u32(0).u16(1).u16(0).u16(1).u8(0x22, 0x80, 0, 0).u32(0).u32(0)).toByteArray()

    /** Times at 45 kHz. */
    private fun playlist(inTime: Long, outTime: Long): ByteArray {
        // 0x1B is the MPEG-TS stream type for H.264. The clip info uses the same value.
        val video = Bytes().u8(9, 1).u16(0x1011).zeros(6).u8(5, 0x1B, 0x13).zeros(3)
        val streams = Bytes().u16(0).u8(1, 0, 0, 0, 0, 0, 0).zeros(5).apply { write(video.toByteArray()) }
        val item = Bytes().text("00000M2TS").u16(1).u8(0).u32(inTime).u32(outTime).zeros(8).u8(0, 0).u16(0)
            .u16(streams.size()).apply { write(streams.toByteArray()) }
        val items = Bytes().u16(0).u16(1).u16(0).u16(item.size()).apply { write(item.toByteArray()) }
        // Two marks one second apart (45000 ticks at 45 kHz) give chapters at 0 s and 1 s.
        val marks = Bytes().u16(2).apply {
            listOf(inTime, inTime + 45_000).forEach { u8(0, 1).u16(0).u32(it).u16(0xFFFF).u32(0) }
        }
        val appInfo = Bytes().u8(0, 1).u16(0).zeros(8).u16(0)
        // The playlist block starts after the header and the length-prefixed app info. The marks
        // block starts 4 + items.size() bytes later.
        val listAt = 40L + 4 + appInfo.size()
        return header("MPLS0200", listAt, listAt + 4 + items.size(), 0)
            .block(appInfo).block(items).block(marks).toByteArray()
    }

    private fun clipInfo(packets: Int, inTime: Long, outTime: Long): ByteArray {
        val info = Bytes().u16(0).u8(1, 1).u32(0).u32(0).u32(packets.toLong()).zeros(128).u16(0)
        val sequence = Bytes().u8(0, 1).u32(0).u8(1, 0).u16(0x1011).u32(0).u32(inTime).u32(outTime)
        val program = Bytes().u8(0, 1).u32(0).u16(0x100).u8(1, 0).u16(0x1011).u8(21, 0x1B, 0x13, 0x30).zeros(18)
        // EP map: one coarse entry per fine entry, PTS bits 32..19 and 19..9, SPN whole and its low 17 bits.
        val count = entryPoints.size
        // With three entry points this is 2^34 + 3 × 2^18 + 3. It is written as the 16-bit value 4
        // followed by the 32-bit value 786435, which holds while count stays below 16384.
        val sizes = (1L shl 34) or (count.toLong() shl 18) or count.toLong()
        val epMap = Bytes().u8(0, 1).u16(0x1011).u16((sizes shr 32).toInt()).u32(sizes and 0xFFFFFFFFL)
            .u32(14).u32(4L + 8 * count).apply {
                // Each coarse entry is 8 bytes: its fine-table index shifted left by 14 with PTS
                // bits 19 and up, then the whole packet number.
                entryPoints.forEachIndexed { i, (pts, spn) -> u32(i.toLong() shl 14 or (pts shr 19 and 0x3FFF)).u32(spn.toLong()) }
                entryPoints.forEach { (pts, spn) -> u32((pts shr 9 and 0x7FF) shl 17 or (spn.toLong() and 0x1FFFF)) }
            }
        val cpi = Bytes().u16(1).apply { write(epMap.toByteArray()) }
        var at = 40L
        // Blocks start at byte 40, so each running total is where the next block begins. info is
        // 146 bytes, so the first address is 40 + 4 + 146 = 190.
        val addresses = listOf(info, sequence, program, cpi).map { at += 4 + it.size(); at }
        return header("HDMV0200", addresses[0], addresses[1], addresses[2], addresses[3], 0)
            .block(info).block(sequence).block(program).block(cpi).block(Bytes()).toByteArray()
    }
}
