/*
 * Builds the Watch page, which merges the signed-in server's library sections with feeds loaded
 * for external accounts. Opening or playing a work is routed either to the own server's view model
 * or to the external screens. TvMultiEmbyContent keeps the page state in remembered values. A
 * LaunchedEffect keyed on the account list and a refresh counter passes the feed, failure, layout
 * and refresh-origin states to TvMultiEmbyRestore. A when block then shows one of these: the
 * caller's own-server content, the external player, an external work's details, an external
 * library, the search, or the shelf list. tvMultiEmbyContentDetail and tvMultiEmbyContentPlay make
 * the routing choice by comparing a work's origin with the own origin; the remaining composables
 * are the sub-screens, rows and cards they share.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyResumeCard
import de.brasatra.hdsky.data.TvEmbyUpdate
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.data.TvExternalFeed
import de.brasatra.hdsky.data.TvExternalShelf
import de.brasatra.hdsky.data.TvMultiEmbyFeeds
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.tvClickable
import kotlinx.coroutines.CancellationException

/** The signed-in server's own origin; its layout rows are "hdsky/<library>". */
private val HDSKY_ORIGIN = TvEmbyOrigin("hdsky", "HDSky")

/** One row of the Watch page: a library (or the latest items, library null) of the own server or of an external account. */
data class TvMultiShelf(
    val origin: TvEmbyOrigin,
    val library: EmbyLibrary?,
    val items: List<TvEmbyWork>,
    val external: TvExternalShelf? = null,
) {
    /** The layout key, as TvExternalEmby.layout reads and saveLayout writes it. */
    val key: String get() = "${origin.accountId}/${library?.id ?: "latest"}"
}

/** An item of an external account to play from [position] ms. */
data class TvExternalPlay(val account: TvExternalAccount, val item: EmbyMediaItem, val position: Long)

/** Opens [work]: the own server's items open its details page, an external account's the external details. */
internal fun tvMultiEmbyContentDetail(
    hds: TvEmbyOrigin?,
    viewModel: EmbyViewModel,
    legacyModeState: MutableState<Boolean>,
    selectedState: MutableState<TvEmbyWork?>,
    work: TvEmbyWork,
) {
    /**
     * Origins are compared by data-class equality. If hds is null, every work goes to the external
     * details.
     */
    if (work.origin == hds) {
        // This switches the page to the caller's content before the view model opens the item.
        legacyModeState.value = true
        viewModel.openItem(work.item)
    } else {
        selectedState.value = work
    }
}

/** Plays [work] from [resumePositionMs]: on the own server through the view model, else on its account's server. */
internal fun tvMultiEmbyContentPlay(
    hds: TvEmbyOrigin?,
    viewModel: EmbyViewModel,
    legacyModeState: MutableState<Boolean>,
    accountsState: MutableState<List<TvExternalAccount>>,
    playingState: MutableState<TvExternalPlay?>,
    work: TvEmbyWork,
    resumePositionMs: Long,
) {
    if (work.origin == hds) {
        legacyModeState.value = true
        // The position value itself is not passed on; only whether it is above zero decides
        // between resumeItem and playFromStart.
        if (resumePositionMs > 0) viewModel.resumeItem(work.item) else viewModel.playFromStart(work.item)
        return
    }
    // The account is found by id. If no account matches, the function returns and nothing plays.
    val account = accountsState.value.firstOrNull { it.origin.accountId == work.origin.accountId } ?: return
    playingState.value = TvExternalPlay(account, work.item, resumePositionMs)
}

/**
 * The Watch page across the own server and the external accounts of the portal's vault: resume, following,
 * updates, favourites and the library shelves in the saved layout's order; a shelf, the search, an external
 * work's details or the own server's screen (legacy mode) take the page while open.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TvMultiEmbyContent(
    owner: Long,
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    external: TvExternalEmby,
    accountsState: MutableState<List<TvExternalAccount>>,
    content: @Composable () -> Unit,
) {
    val hds = HDSKY_ORIGIN
    // None of these states has a key, so they last as long as this composable stays in the
    // composition. Changing accounts does not reset them.
    val legacyMode = remember { mutableStateOf(false) }
    val allResume = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<TvEmbyWork?>(null) }
    val playing = remember { mutableStateOf<TvExternalPlay?>(null) }
    val library = remember { mutableStateOf<TvExternalShelf?>(null) }
    val search = remember { mutableStateOf(false) }
    val editLayout = remember { mutableStateOf(false) }
    val feeds = remember { mutableStateOf<Map<String, TvExternalFeed>>(emptyMap()) }
    val failed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val layout = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val refreshOrigin = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val reportScope = rememberCoroutineScope()
    val accounts = accountsState.value
    // The effect restarts when the account list changes or the counter rises, which cancels any
    // run still in progress. It runs TvMultiEmbyRestore with the effect's coroutine scope.
    LaunchedEffect(accounts, refresh.intValue) {
        TvMultiEmbyRestore(accounts, external, owner, layout, refreshOrigin, feeds, failed)(this)
    }
    val open = TvMultiEmbyDetailOpener(hds, viewModel, legacyMode, selected)
    // Feeds are looked up by account id in account order. Accounts whose feed has not loaded are
    // skipped.
    val all = accounts.mapNotNull { feeds.value[it.origin.accountId] }
    // The own server's sections come first, then each feed's shelves. Only the external shelves
    // carry their TvExternalShelf, which later decides how a shelf opens.
    val shelves = state.librarySections.map { section -> TvMultiShelf(hds, section.library, section.items.map { TvEmbyWork(hds, it) }) } +
        all.flatMap { feed -> feed.shelves.map { TvMultiShelf(feed.account.origin, it.library, it.items.map { item -> TvEmbyWork(feed.account.origin, item) }, it) } }
    // Rows in the saved order first; rows the layout doesn't name follow, visible.
    val order = layout.value.keys.toList()
    // Rows not in the layout get the index order.size. With saved keys [b, a] and shelves a, b, c,
    // the result is b, a, c. sortedBy is stable, so unlisted rows keep their original order.
    val ordered = shelves.sortedBy { order.indexOf(it.key).let { index -> if (index < 0) order.size else index } }
    val playingNow = playing.value
    val selectedNow = selected.value
    // The details' 收藏 / 已看 as saved; held here, since the player takes the page from the details while the work plays.
    val favorite = remember(selectedNow) { mutableStateOf(selectedNow?.item?.isFavorite == true) }
    val watched = remember(selectedNow) { mutableStateOf(selectedNow?.item?.isPlayed == true) }
    val libraryNow = library.value
    // The branches are checked in order, so legacy mode hides everything else. A playing or
    // selected value stays set underneath until it is cleared.
    when {
        legacyMode.value -> content()
        // Reports go out in this page's scope, so the STOP sent as the player closes still reaches the server.
        playingNow != null -> TvExternalPlayer(playingNow, reportScope) { playing.value = null }
        selectedNow != null -> TvExternalDetails(
            selectedNow, accounts, all, external, open, favorite, watched,
            onBack = { selected.value = null },
            onPlay = { work, position -> tvMultiEmbyContentPlay(hds, viewModel, legacyMode, accountsState, playing, work, position) },
        ) { refreshOrigin.value = selectedNow.origin.accountId; refresh.intValue += 1 }
        libraryNow != null -> TvExternalLibrary(libraryNow, external, open, TvMultiEmbyLibraryClear(library))
        search.value -> TvExternalSearch(accounts, external, open, TvMultiEmbySearchClose(search))
        else -> LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                // Wraps on a phone's narrow screen, so that each button stays on it.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The server count adds one to the external accounts for the own server.
                    Text("影视 · ${accounts.size + 1} 个服务器", style = MaterialTheme.typography.titleLarge)
                    TvButton(TvMultiEmbyRefresh(viewModel, refreshOrigin, refresh)) { Text("刷新") }
                    TvButton(TvMultiEmbySearchOpen(search)) { Text("搜索") }
                    TvButton(TvMultiEmbyEditLayoutOn(editLayout)) { Text("布局") }
                    TvButton(TvMultiEmbyLegacyOn(legacyMode)) { Text("本服务器") }
                }
                // failed holds account ids; their labels are joined into one warning line.
                val down = accounts.filter { it.origin.accountId in failed.value }
                if (down.isNotEmpty()) Text("无法连接：" + down.joinToString("、") { it.origin.label }, color = HDSkyMuted)
            }
            val resume = TvMultiEmbyFeeds.resume(all.flatMap { it.resume })
            if (resume.isNotEmpty()) item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("继续观看", style = MaterialTheme.typography.titleLarge)
                    // More than eight cards: the row shows eight until 显示全部 (ResumeRowItem's header).
                    if (resume.size > 8) TvButton({ allResume.value = !allResume.value }) { Text(if (allResume.value) "显示较少" else "显示全部") }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), content = ResumeRowContent(resume, allResume, hds, viewModel, legacyMode, accountsState, playing))
            }
            val recent = all.flatMap { it.recent }
            val favorites = all.flatMap { it.favorites }
            val following = TvMultiEmbyFeeds.following(recent, all.flatMap { it.watched }, favorites)
            if (following.isNotEmpty()) item { FollowingRowItem(following, hds, viewModel, legacyMode, accountsState, playing)(this) }
            val updates = TvMultiEmbyFeeds.updates(recent)
            if (updates.isNotEmpty()) item { UpdatesRowItem(updates, hds, viewModel, legacyMode, selected)(this) }
            if (favorites.isNotEmpty()) item { FavoritesRowItem(favorites, hds, viewModel, legacyMode, selected)(this) }
            // A shelf is hidden only when the layout maps its key to false; keys the layout does
            // not hold stay visible. Keying by shelf key keeps each item's identity when the rows
            // are reordered.
            items(ordered.filter { layout.value[it.key] != false }, key = { it.key }) { shelf ->
                val label = "${shelf.library?.name ?: "最近添加"} · ${shelf.origin.label}"
                Column {
                    shelf.library?.let {
                        // External shelves open TvExternalLibrary through the library state.
                        // Own-server shelves go to viewModel.selectLibrary instead.
                        TvButton({ shelf.external?.let { library.value = it } ?: viewModel.selectLibrary(it) }) {
                            // Only external shelves show a total, and a null total shows a dash.
                            Text(shelf.external?.let { "$label · ${it.total ?: "—"}" } ?: label)
                        }
                    }
                    // With a library, the button above serves as the title, so the row gets null.
                    // The latest-items row has no library and uses the label as its title.
                    TvExternalRow(if (shelf.library != null) null else label, shelf.items, open)
                }
            }
        }
    }
    // The dialog sits outside the when block. Its button is on the shelf list, and it starts from
    // the rows in their current order with their visibility.
    if (editLayout.value) {
        TvMultiLayoutDialog(
            initial = ordered.map { Triple(it.key, "${it.library?.name ?: "最近添加"} · ${it.origin.label}", layout.value[it.key] != false) },
            onDismiss = { editLayout.value = false },
            onSave = { edits -> external.saveLayout(owner, edits); layout.value = edits; editLayout.value = false },
        )
    }
}

/** An external work's details: favourite and watched go to its own server; a series lists its episodes. */
@Composable
private fun TvExternalDetails(
    work: TvEmbyWork,
    accounts: List<TvExternalAccount>,
    feeds: List<TvExternalFeed>,
    external: TvExternalEmby,
    open: (TvEmbyWork) -> Unit,
    favorite: MutableState<Boolean>,
    watched: MutableState<Boolean>,
    onBack: () -> Unit,
    onPlay: (TvEmbyWork, Long) -> Unit,
    onChanged: () -> Unit,
) {
    // The back handler is registered before the account lookup, so back still closes the details
    // when the account is gone and nothing renders.
    BackHandler(onBack = onBack)
    val account = accounts.firstOrNull { it.origin.accountId == work.origin.accountId } ?: return
    // The type is compared ignoring case, so "series" also counts as a series.
    val series = work.item.type.equals("Series", true)
    val scope = rememberCoroutineScope()
    // This finds the same work on other origins among every feed's favourites and shelf items. It
    // is recomputed when the work or the feeds change.
    val matches = remember(work, feeds) {
        mutableStateOf(feeds.flatMap { feed -> feed.favorites + feed.shelves.flatMap { shelf -> shelf.items.map { TvEmbyWork(feed.account.origin, it) } } }
            .filter { it.origin != work.origin && TvMultiEmbyFeeds.sameWork(it, work) })
    }
    val saving = remember(work) { mutableStateOf(false) }
    val saveError = remember(work) { mutableStateOf(false) }
    val error = remember(work) { mutableStateOf(false) }
    val episodes = remember(work) { mutableStateOf<List<EmbyMediaItem>>(emptyList()) }
    if (series) LaunchedEffect(work) {
        // Cancellation is rethrown so that leaving the page is not counted as an error. Any other
        // failure sets error and leaves the episode list empty.
        episodes.value = try { external.episodesFor(account, work.item) } catch (e: CancellationException) { throw e } catch (_: Exception) { error.value = true; emptyList() }
    }
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            TvExternalDetailsContent(work, account, series, external, scope, onBack = onBack, onPlay = onPlay, onOpenMatch = open, onChanged = onChanged,
                matches = matches, saving = saving, favorite = favorite, watched = watched, saveError = saveError, error = error)
        }
        // Episodes carry the series item as their third argument, and they always start from 0
        // through onPlay.
        if (episodes.value.isNotEmpty()) item { TvExternalRow("剧集", episodes.value.map { TvEmbyWork(account.origin, it, work.item) }) { onPlay(it, 0L) } }
    }
}

/** An external library, 24 items a page, searchable. */
@Composable
private fun TvExternalLibrary(shelf: TvExternalShelf, external: TvExternalEmby, open: (TvEmbyWork) -> Unit, back: () -> Unit) {
    // Every state here is keyed on the shelf, so opening another shelf starts again at page 0 with
    // an empty query. The count starts from the shelf's own total.
    val page = remember(shelf) { mutableIntStateOf(0) }
    val count = remember(shelf) { mutableStateOf(shelf.total) }
    val rows = remember(shelf) { mutableStateOf<List<EmbyMediaItem>>(emptyList()) }
    val query = remember(shelf) { mutableStateOf("") }
    val submitted = remember(shelf) { mutableStateOf("") }
    val error = remember(shelf) { mutableStateOf(false) }
    BackHandler(onBack = back)
    // Typing in query alone does not fetch; only a change of page or of submitted does. The offset
    // is page times 24, so page 2 asks from item 48.
    LaunchedEffect(shelf, page.intValue, submitted.value) {
        try {
            val (items, total) = external.page(shelf.account, shelf.library, page.intValue * 24, 24, submitted.value)
            rows.value = items
            count.value = total
            error.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On failure, the earlier rows and count stay on screen and only the error flag is
            // set.
            error.value = true
        }
    }
    // Six items go to a line, so a full page of 24 items makes four lines.
    val lines = rows.value.chunked(6)
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TvExternalLibraryItemLambda(shelf, count, query, page, submitted, error, back)(this) }
        items(lines.size) { LibraryRowItem(it, lines, open, shelf) }
        item { TvExternalLibraryPager(page, count, rows) }
    }
}

/** Search across the external accounts; results six to a row. */
@Composable
private fun TvExternalSearch(accounts: List<TvExternalAccount>, external: TvExternalEmby, open: (TvEmbyWork) -> Unit, back: () -> Unit) {
    val draft = remember { TvExternalSearchDraftInit() }
    val query = remember { TvExternalSearchQueryInit() }
    val searching = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<TvEmbyWork>>(emptyList()) }
    BackHandler(onBack = back)
    LaunchedEffect(query.value) {
        // A blank query skips the search and leaves the earlier results as they are.
        if (query.value.isBlank()) return@LaunchedEffect
        searching.value = true
        rows.value = searchExternalAccounts(accounts, external, query)
        searching.value = false
    }
    // Results are laid out six to a line, the same as the library pages.
    val lines = rows.value.chunked(6)
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TvExternalSearchItem(back, draft, query, searching, rows) }
        items(lines.size) { TvExternalSearchRowContent(lines, open, it) }
    }
}

/** A titled row of works; [title] null leaves the title to the caller. */
@Composable
fun TvExternalRow(title: String?, works: List<TvEmbyWork>, onOpen: (TvEmbyWork) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        title?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
        val card = TvExternalRowItem(works, onOpen)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by each work's key, so cards keep their identity when the list
            // changes.
            items(works.size, key = { works[it].key }) { card(this, it) }
        }
    }
}

/** A row of new episodes, one card a work, with the count of servers and episodes behind it. */
@Composable
fun TvUpdatesRow(title: String, items: List<TvEmbyUpdate>, onClick: (TvEmbyWork) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card is keyed by the source of the update's primary entry.
            items(items, key = { it.primary.source.key }) { update ->
                val work = update.primary.source
                // A chapter shows as, for example, "S2E5". A work without a chapter leaves this
                // part empty.
                val chapter = work.chapter?.let { "S${it.season}E${it.episode}" }.orEmpty()
                TvExternalCard(work = work, year = "$chapter · ${update.episodeCount} 集 · ${update.serverCount} 个服务器") { onClick(work) }
            }
        }
    }
}

/** A poster card of a work with its origin, a second line and, for a resume point, its progress. */
@Composable
fun TvExternalCard(work: TvEmbyWork, year: String, progress: Float? = null, onClick: () -> Unit) {
    Column(Modifier.width(124.dp)) {
        Box(Modifier.semantics { contentDescription = work.item.name }.tvClickable(onClick = onClick)) {
            // The poster uses the series item when there is one, so an episode shows its series
            // poster.
            EmbyPosterImage(item = work.series ?: work.item, modifier = Modifier.fillMaxWidth().aspectRatio(0.68f))
        }
        // The progress bar is drawn only when a progress value is given.
        progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
        Text(work.item.name, color = HDSkyText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("$year · ${work.origin.label}", color = HDSkyMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The other servers that hold a resume card's work: one button each, resuming there. */
@Composable
fun TvResumeAlternates(card: TvEmbyResumeCard, onPlay: (TvEmbyWork, Long) -> Unit) {
    // The open flag is keyed on the card, so a new card starts collapsed. Picking a source
    // collapses the list again and plays from that source's own saved position.
    val open = remember(card) { mutableStateOf(false) }
    if (!open.value) {
        TvButton({ open.value = true }) { Text("其他来源 ${card.alternatives.size}") }
    } else {
        card.alternatives.forEach { row ->
            TvButton({ open.value = false; onPlay(row.source, row.progress.positionMs) }) { Text(row.source.origin.label) }
        }
    }
}
