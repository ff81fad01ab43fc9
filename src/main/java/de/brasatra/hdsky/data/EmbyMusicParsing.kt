/*
 * Turns an Emby lyrics JSON reply into lyric lines with millisecond times, and decides by keyword
 * whether a library holds music. parseEmbyLyrics reads each entry's text, start and end fields and
 * hands the times to parseLyricTime, which accepts numbers, numeric strings or clock strings.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLyricLine
import org.json.JSONArray
import org.json.JSONObject

fun parseEmbyLyrics(root: JSONObject): List<EmbyLyricLine> {
    // The three array keys are tried in this order and the first one present wins; if none is
    // present the result is empty.
    val array = root.optJSONArray("Lyrics")
        ?: root.optJSONArray("lyrics")
        ?: root.optJSONArray("Items")
        ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val text = item.optString("Text", item.optString("text")).trim()
            // Entries with blank text are dropped even when they carry times.
            if (text.isBlank()) continue
            // opt gives null only for a missing key; a key present with JSON null stops the
            // fallback chain, and parseLyricTime then returns null.
            val start = item.opt("Start") ?: item.opt("start") ?: item.opt("Timestamp")
            val end = item.opt("End") ?: item.opt("end")
            val startMs = parseLyricTime(start)
            add(
                EmbyLyricLine(
                    startMs = startMs,
                    endMs = parseLyricTime(end),
                    text = text
                )
            )
        }
    }
}

private fun parseLyricTime(value: Any?): Long? {
    if (value == null || value == JSONObject.NULL) return null
    // Numbers are kept in their given unit, and a fractional part is truncated.
    if (value is Number) return value.toLong()
    val raw = value.toString().trim()
    raw.toLongOrNull()?.let { return it }
    // For example "01:02.5" gives minutes 1 and seconds 2.5, so 60000 + 2500 = 62500 ms.
    val clock = raw.split(':')
    // A single part, or more than three parts, is unparseable and yields null.
    if (clock.size !in 2..3) return null
    val seconds = clock.last().toDoubleOrNull() ?: return null
    val minutes = clock[clock.lastIndex - 1].toLongOrNull() ?: return null
    val hours = if (clock.size == 3) {
        clock.first().toLongOrNull() ?: return null
    } else {
        0L
    }
    // A negative result, such as from "-1:00", is clamped to 0.
    return ((((hours * 60L) + minutes) * 60L * 1_000L) + (seconds * 1_000L).toLong())
        .coerceAtLeast(0L)
}

fun isEmbyMusicLibrary(library: EmbyLibrary): Boolean {
    // Collection type, name and locations are joined with spaces, so a keyword anywhere matches
    // case-insensitively; "Audiobooks" also counts as music.
    val text = listOf(
        library.collectionType,
        library.name
    ).plus(library.locations).joinToString(" ")
    return listOf("music", "audio", "song", "歌曲", "音乐", "音樂")
        .any { text.contains(it, ignoreCase = true) }
}
