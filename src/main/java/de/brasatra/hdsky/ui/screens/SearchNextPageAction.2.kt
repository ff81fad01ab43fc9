package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.model.EmbyMediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Repeats the search for the same source, one page further.
internal class SearchNextPageAction(
    private val source: String,
    private val page: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val parentId: MutableState<String?>,
    private val files: MutableState<List<PublicSubtitleFile>>,
    private val entries: MutableState<List<PublicSubtitleEntry>>,
    private val hasMore: MutableState<Boolean>,
    private val api: PortalSubtitleClient,
    private val message: MutableState<String>,
    private val query: MutableState<String>,
    private val item: EmbyMediaItem,
    private val scope: CoroutineScope,
    private val actionJob: MutableState<Job?>
) : () -> Unit {
    /**
     * The page is read at call time, not when the action is built, so each call asks for one past
     * the page the state holds then: page 2 requests 3. This class never writes the page state
     * itself.
     */
    override fun invoke() = search(
        source,
        busy,
        parentId,
        files,
        entries,
        hasMore,
        api,
        message,
        query,
        page,
        item,
        scope,
        actionJob,
        source,
        page.intValue + 1
    )
}
