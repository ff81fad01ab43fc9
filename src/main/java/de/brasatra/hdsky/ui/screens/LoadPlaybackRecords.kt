package de.brasatra.hdsky.ui.screens

import android.content.Context
import java.io.File
import org.json.JSONObject

private fun loadPlaybackRecords(context: Context): String {
    // Missing directories count as empty; both folders merge and sort by file name descending,
    // keeping five.
    val files = (File(context.filesDir, "playback-diagnostics").listFiles().orEmpty().toList() +
        File(context.filesDir, "client-diagnostics").listFiles().orEmpty().toList())
        .sortedWith(Comparator { a, b -> b.name.compareTo(a.name) })
        .take(5)

    // Unreadable or non-JSON files are skipped; with none left, the placeholder text is returned.
    return files
        .mapNotNull { file ->
            runCatching { JSONObject(file.readText()).toString(2) }.getOrNull()
        }
        .joinToString("\n\n")
        .ifBlank { "暂无播放失败记录" }
}
