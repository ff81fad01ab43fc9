package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.model.EmbyMediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Runs a search for the selected source, leaving the trailing source and page at their defaults. */
internal class SearchAction(
    private val source: String,
    private val busy: MutableState<Boolean>,
    private val parentId: MutableState<String?>,
    private val files: MutableState<List<PublicSubtitleFile>>,
    private val entries: MutableState<List<PublicSubtitleEntry>>,
    private val hasMore: MutableState<Boolean>,
    private val api: PortalSubtitleClient,
    private val message: MutableState<String>,
    private val query: MutableState<String>,
    private val page: MutableIntState,
    private val item: EmbyMediaItem,
    private val scope: CoroutineScope,
    private val actionJob: MutableState<Job?>,
) : () -> Unit {
    /**
     * Passes the MutableState holders, not their values, so search reads and writes the current
     * state when it runs, in the same argument order as the constructor. One instance can therefore
     * serve every click.
     */
    override fun invoke() {
        // Only these thirteen arguments are passed. SearchNextPageAction passes two more, the
        // source again and a page number.
        search(source, busy, parentId, files, entries, hasMore,
            api, message, query, page, item, scope, actionJob)
    }
}
