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
 * Repeats the search for the same source, one page further.
 */
internal class SearchNextPageAction(
    private val source: String,
    private val pageState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val parentIdState: MutableState<String?>,
    private val filesState: MutableState<List<PublicSubtitleFile>>,
    private val entriesState: MutableState<List<PublicSubtitleEntry>>,
    private val hasMoreState: MutableState<Boolean>,
    private val api: PortalSubtitleClient,
    private val messageState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val item: EmbyMediaItem,
    private val scope: CoroutineScope,
    private val actionJobState: MutableState<Job?>,
) : () -> Unit {

    /**
     * The page number is read when the action runs, not when the object is built. For example, if
     * pageState holds 3 at the click, 4 is passed. This class never writes the page state itself.
     */
    override fun invoke() {
        // The source appears twice: once where SearchAction also passes it, and again among the
        // trailing arguments that SearchAction leaves at their defaults.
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
            source,
            pageState.intValue + 1,
        )
    }
}
