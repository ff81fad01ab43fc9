package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.model.EmbyMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs a search, leaving source, page and the last argument at their defaults.
 */
internal class SearchAction(
    private val source: String,
    private val busyState: MutableState<Boolean>,
    private val parentIdState: MutableState<String?>,
    private val filesState: MutableState<List<PublicSubtitleFile>>,
    private val entriesState: MutableState<List<PublicSubtitleEntry>>,
    private val hasMoreState: MutableState<Boolean>,
    private val api: PortalSubtitleClient,
    private val messageState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val pageState: MutableIntState,
    private val item: EmbyMediaItem,
    private val scope: CoroutineScope,
    private val actionJobState: MutableState<Job?>,
) : () -> Unit {

    /**
     * The shared state holders are forwarded as they are, not copied, so each call works on what
     * they hold at that moment. One instance can therefore serve every click.
     */
    override fun invoke() {
        // Only these thirteen arguments are passed. SearchNextPageAction passes two more, the
        // source again and a page number.
        search(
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
        )
    }
}
