package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.brasatra.hdsky.R
import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * LazyColumn content of the online subtitle dialog: the files of an opened entry when there are
 * any, otherwise the search results.
 */
internal class SubtitleListContent(
    private val filesState: MutableState<List<PublicSubtitleFile>>,
    private val busyState: MutableState<Boolean>,
    private val onSelected: (Uri) -> Unit,
    private val api: PortalSubtitleClient,
    private val messageState: MutableState<String>,
    private val scope: CoroutineScope,
    private val actionJobState: MutableState<Job?>,
    private val entriesState: MutableState<List<PublicSubtitleEntry>>,
    private val source: String,
    private val parentIdState: MutableState<String?>,
    private val hasMoreState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val pageState: MutableIntState,
    private val item: EmbyMediaItem,
) : (LazyListScope) -> Unit {

    /**
     * LazyColumn calls this whenever its content is built, so the branch follows the states'
     * current values. Filling filesState replaces the search results with the file list, and
     * emptying it brings them back.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Files of the opened entry, framed by a heading item and a closing item.
        if (filesState.value.isNotEmpty()) {
            lazyColumn.item {
                Text(text = stringResource(R.string.tv_choose_subtitle))
            }
            // Items are keyed by id, so ids must be unique within a list. A duplicate key makes
            // LazyColumn throw. The same rule applies to entry ids below.
            lazyColumn.items(filesState.value, key = { it.id }) { file ->
                TvButton(
                    enabled = !busyState.value,
                    onClick = LoadSubtitleAction(file, onSelected, api, messageState, scope, busyState, actionJobState),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = file.name)
                }
            }
            // The button that clears the files (SubtitleFileListItem) is placed after the files, not before them. It gets the same
            // busy state, so it is disabled while a download runs.
            lazyColumn.item { with(SubtitleFileListItem(filesState, busyState)) { Item() } }
            // Returning here hides the search results whenever at least one file is listed. An
            // empty file list falls through to the results.
            return
        }

        // No files yet: one button per search result.
        lazyColumn.items(entriesState.value, key = { it.id }) { entry ->
            TvButton(
                enabled = !busyState.value,
                onClick = {
                    openEntry(
                        entry,
                        source,
                        busyState,
                        parentIdState,
                        filesState,
                        entriesState,
                        hasMoreState,
                        api,
                        messageState,
                        queryState,
                        pageState,
                        item,
                        scope,
                        actionJobState,
                        onSelected,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = entry.name)
            }
        }
    }
}
