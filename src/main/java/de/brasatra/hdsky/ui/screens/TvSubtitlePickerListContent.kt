/*
 * Builds the rows of a lazy TV list for browsing subtitle files: a directory header while a
 * directory is set, one button per entry, and a hint row when there are no entries. Clicking a
 * folder replaces the shared directory state; clicking a file passes its file URI to load, and
 * every button is disabled while busy is true.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.ui.tv.TvButton
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class TvSubtitlePickerListContent(val directory: MutableState<File?>, val busy: MutableState<Boolean>, val entries: MutableState<List<File>>, val scope: CoroutineScope, val onSelected: (Uri) -> Unit, val context: Context, val message: MutableState<String>) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        if (directory.component1() != null) {
            listScope.item(key = null, contentType = null, content = {
                SubtitleDirectoryItem(directory, busy)
            })
        }
        val entries = entries.component1()
        // Rows are keyed by absolute path, and the lazy list needs these keys to be unique.
        listScope.items(entries, key = { file: File -> file.absolutePath }) { file ->
            TvButton(
                onClick = {
                    // Directories are opened in place, files are loaded as subtitles
                    if (file.isDirectory) {
                        directory.value = file
                    } else {
                        load(scope, busy, onSelected, context, message, Uri.fromFile(file), file.name)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.component1()
            ) {
                // Directory entries show a fixed prefix before their name, so folders stand apart
                // from files.
                Text(if (file.isDirectory) "\u6587\u4ef6\u5939 \u00b7 " + file.name else file.name)
            }
        }
        // Even with a directory header shown, an empty entry list still adds the hint row.
        if (this.entries.component1().isEmpty()) {
            listScope.item(key = null, contentType = null, content = {
                emptyEntriesHint()
            })
        }
    }
}
