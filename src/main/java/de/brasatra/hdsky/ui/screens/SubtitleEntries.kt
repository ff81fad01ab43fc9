/*
 * Builds the entries the subtitle picker lists. With no directory open it returns storage roots;
 * otherwise it returns the open folder's subfolders and subtitle files.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * A folder that cannot be listed yields an empty list. Hidden names are skipped, and extensions
 * are compared in lower case. Directories sort first because false sorts before true.
 */
internal suspend fun loadSubtitleEntries(directory: MutableState<File?>, context: Context): List<File> {
    // No directory open yet: offer the known storage roots, without duplicates.
    if (directory.value == null) {
        return buildList {
            add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
            add(Environment.getExternalStorageDirectory())
            // The directory is created so the app-private subtitle folder exists before it is
            // offered.
            add(File(context.filesDir, "subtitles").also { it.mkdirs() })
            // getExternalFilesDirs can hold null entries for volumes that are not available, so
            // those are dropped.
            context.getExternalFilesDirs(null).filterNotNull().forEach(::add)
            // This adds other volumes under /storage, skipping emulated and self, which mirror the
            // primary storage already listed.
            File("/storage").listFiles()?.filter { it.isDirectory && it.name !in setOf("emulated", "self") }?.forEach(::add)
        }.distinctBy { it.absolutePath }
    }
    // Visible subdirectories and subtitle files, directories first, then by name.
    return directory.value?.listFiles().orEmpty()
        .filterNot { it.name.startsWith(".") }
        .filter { it.isDirectory || it.extension.lowercase() in subtitleExtensions }
        .sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
}
