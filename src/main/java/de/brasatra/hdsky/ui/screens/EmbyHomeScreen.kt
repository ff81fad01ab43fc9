/*
 * Builds the media home screen as one lazy list that shows the home rows over a rotating hero
 * backdrop, a library page with a poster grid, or search results, with a toolbar and five dialogs
 * drawn over it. EmbyHomeScreen holds the dialog flags, the list state and the focus requesters,
 * and hands them to EmbyHomeLazyColumnContent, which builds the list items. Before details open,
 * openDetails saves the home list position into the shared TvWatchNavigation. When home is
 * composed again, a restore effect reads those fields back, scrolls the list, refocuses a library
 * entry or poster, and then clears the flags. The rows, cards and search field further down are
 * the pieces used by the list and the dialogs.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.data.continueWatchingTitle
import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.deduplicateRecentHistory
import de.brasatra.hdsky.ui.tv.LocalTvPageBodyFocus
import de.brasatra.hdsky.ui.tv.LocalTvWatchNavigation
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvHomeLazyRow
import de.brasatra.hdsky.ui.tv.homePosterClick
import de.brasatra.hdsky.ui.tv.homePosterFocus
import de.brasatra.hdsky.ui.tv.rememberTvListState
import de.brasatra.hdsky.ui.tv.restorePoster
import de.brasatra.hdsky.ui.tv.tvClickable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.lazy.LazyListState
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvWatchNavigation
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 媒体主页组合入口：屏幕级状态与各组件组装。
@Composable
internal fun EmbyHomeScreen(
    state: EmbyUiState,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    onAddRoute: (String, String) -> Unit,
    onEditRoute: (String, String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit
) {
    // One flag per dialog; all five are ORed together and passed to rememberHeroIndex as its third
    // argument.
    var searchDialogVisible by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not only a delegate, so the same flag can be handed to the
    // list content at the librarySettingsVisible argument below.
    val librarySettingsState = remember { mutableStateOf(false) }
    var librarySettingsVisible by librarySettingsState
    var routesDialogVisible by remember { mutableStateOf(false) }
    var filterDialogVisible by remember { mutableStateOf(false) }
    var cloudDialogVisible by remember { mutableStateOf(false) }
    val listState = rememberTvListState()
    // 供 TV 返回键与跨行导航使用的滚动作用域。
    val scrollScope = rememberCoroutineScope()
    val bodyFocus = LocalTvPageBodyFocus.current
    val topFocus = remember { FocusRequester() }
    // 向 TV 观看导航登记页面所有者与“回到顶部”回调。
    val navigation = LocalTvWatchNavigation.current
    val pageOwner = remember { Any() }
    // Keyed on navigation and listState, so a new navigation object gets this page registered
    // again; on dispose only the owner is cleared.
    DisposableEffect(navigation, listState) {
        navigation?.owner = pageOwner
        navigation?.scrollUpIfNeeded = {
            // Reports whether the list had to scroll: only then does a back press stop here.
            val scrolled = listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0
            scrollScope.launch {
                // Checked again inside the coroutine because the position can change between the
                // synchronous check and the launch.
                if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0) {
                    listState.scrollToItem(0, 0)
                }
                // requestFocus throws when topFocus is not attached to a composed node, for
                // example while the toolbar is hidden, so the failure is swallowed.
                runCatching { topFocus.requestFocus() }
            }
            scrolled
        }
        onDispose { navigation?.owner = null }
    }
    val manager = LocalFocusManager.current
    val hero = rememberHeroArtwork(state)
    // Home means neither search mode nor any breadcrumb; the library page below is the breadcrumb
    // case outside search.
    val home = !state.searchMode && state.breadcrumbs.isEmpty()
    val heroEligible = home && hero.isNotEmpty()
    val heroScroll = heroScrollOffset(listState)
    // derivedStateOf makes readers recompose only when the true/false result flips, not on every
    // scroll pixel.
    val atTop by androidx.compose.runtime.remember(listState) {
        androidx.compose.runtime.derivedStateOf {
            listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
        }
    }
    // Recomputes only when heroScroll crosses 80, so the toolbar below is added or removed at that
    // threshold and not on every scroll change.
    val toolbarVisible by remember(heroScroll) {
        androidx.compose.runtime.derivedStateOf { heroScroll.value < 80f }
    }
    // Handed to the list content as state, so the content can write the hero's focus and this
    // effect can react to it.
    val heroFocusedState = remember { mutableStateOf(false) }
    val heroFocused by heroFocusedState
    // 背景获得焦点且没有待恢复的位置时，短暂等待后回到列表顶部。
    LaunchedEffect(heroFocused) {
        if (heroFocused) {
            // A pending poster restore or library return is handled by the restore effect;
            // scrolling to the top here would undo the position it sets.
            if (navigation != null && navigation.restoreHome) return@LaunchedEffect
            if (!navigation?.returnLibraryId.isNullOrBlank()) return@LaunchedEffect
            // If focus leaves the hero within 80 ms, heroFocused changes, the effect restarts, and
            // the cancelled delay skips the scroll.
            delay(80)
            if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0) {
                listState.scrollToItem(0, 0)
            }
        }
    }
    val heroIndex = rememberHeroIndex(
        hero,
        heroEligible && atTop,
        searchDialogVisible || librarySettingsVisible || routesDialogVisible || filterDialogVisible || cloudDialogVisible
    )
    // Returned as a lambda, so heroScroll.value is read wherever the blend is invoked rather than
    // here. Example: 110 gives 0.5, 220 or more gives 1, and a screen without a hero always gives
    // 0.
    val heroBlend = remember(heroEligible, heroScroll) {
        { if (heroEligible) (heroScroll.value / 220f).coerceIn(0f, 1f) else 0f }
    }
    val inLibraryPage = !state.searchMode && state.breadcrumbs.isNotEmpty()

    // 进入分类后，下一帧把焦点交给顶部排序栏。
    LaunchedEffect(inLibraryPage, state.selectedLibraryId) {
        if (inLibraryPage) {
            // Waits one frame so the sort bar is composed and topFocus is attached before the
            // request.
            withFrameNanos { }
            try {
                topFocus.requestFocus()
            } catch (_: Throwable) {
            }
        }
    }
    val latestSection = state.homeSections.firstOrNull { it.title == "\u6700\u8fd1\u66f4\u65b0" }
    // Library and search pages take the items of the first section marked grid; the home page has
    // no wall.
    val gridItems = if (inLibraryPage || state.searchMode) {
        state.homeSections.firstOrNull { it.grid }?.items.orEmpty()
    } else {
        emptyList()
    }
    // Memoized on state.recentItems, so the deduplication runs only when that list changes.
    val recentHistory = androidx.compose.runtime.remember(state.recentItems) {
        deduplicateRecentHistory(state.recentItems)
    }

    val aggregated = rememberAggregatedHome(state)
    val recent = aggregated.recent
    val sections = aggregated.sections

    // Filled by the list content, keyed by library id; the restore effect looks up pendingId here.
    val libraryFocus = remember { mutableMapOf<String, FocusRequester>() }

    // 从详情或播放返回主页时，恢复列表位置与分类/海报焦点。
    LaunchedEffect(
        home,
        sections.map { it.library.id },
        recent.firstOrNull()?.id,
        recent.size,
        state.favoriteItems.size,
        recentHistory.size
    ) {
        // Both values fall back to an empty string without a navigation, which sends the effect
        // out at the pendingId check below.
        val pendingId = navigation?.returnLibraryId ?: ""
        val posterRow = navigation?.posterRow ?: ""
        // Tells whether the row of the saved poster still exists. An empty row name counts as
        // available, and library rows are named "library:" plus the library id.
        val posterRowAvailable = when (posterRow) {
            "" -> true
            "recent" -> recentHistory.isNotEmpty()
            "latest" -> recent.isNotEmpty()
            "favorites" -> state.favoriteItems.isNotEmpty()
            else -> sections.any { "library:${it.library.id}" == posterRow }
        }
        // The effect only continues with a pending poster restore whose row exists, or with a
        // pendingId that matches a shown library section.
        if (!home) return@LaunchedEffect
        if (navigation == null || !navigation.restoreHome || !posterRowAvailable) {
            if (pendingId.isBlank()) return@LaunchedEffect
            if (sections.none { it.library.id == pendingId }) return@LaunchedEffect
        }
        // Reached only with a non-null navigation, since a null one leaves pendingId blank and
        // returns above.
        listState.scrollToItem(navigation!!.homeIndex, navigation.homeOffset)
        // Two frames let the scrolled-to rows compose and register their requesters; libraryFocus
        // only has entries for sections that have been composed.
        withFrameNanos { }
        withFrameNanos { }
        // A pending library entry wins over the poster; when restorePoster reports false, the
        // effect returns without clearing the flags, so a later run started by changed keys (rows
        // loading) can try again.
        if (pendingId.isNotBlank()) {
            runCatching { libraryFocus[pendingId]?.requestFocus() }
        } else if (!navigation.restorePoster()) {
            return@LaunchedEffect
        }
        // After 180 ms the poster restore and the saved scroll are applied again, putting back the
        // saved position if the focus request moved the list.
        delay(180)
        if (pendingId.isBlank()) navigation.restorePoster()
        listState.scrollToItem(navigation.homeIndex, navigation.homeOffset)
        // Clearing both fields ends the restore, so later runs and the hero scroll-to-top effect
        // no longer skip.
        navigation.returnLibraryId = ""
        navigation.restoreHome = false
    }
    // 主页各行的顺序，供 TV 导航从当前行回到上一行。
    val wallKeys = buildList {
        if (recentHistory.isNotEmpty()) add("recent")
        if (state.favoriteItems.isNotEmpty()) add("favorites")
        if (recent.isNotEmpty()) add("latest")
        addAll(sections.map { "library:${it.library.id}" })
    }
    // Reassigned on every recomposition so it sees the current rows. With the example above,
    // library:a leads to latest. For the first row, or for a name not in the list, the index is -1
    // or -2, getOrNull gives null and nothing happens. It only scrolls when the target row is
    // among the visible items, matched by item key.
    navigation?.enterPreviousRow = { current ->
        val previous = wallKeys.getOrNull(wallKeys.indexOf(current) - 1)
        previous?.let { key ->
            scrollScope.launch {
                val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
                if (target != null) listState.animateScrollToItem(target.index)
            }
        }
    }

    // 媒体墙首张海报的焦点。
    val anchor = remember { FocusRequester() }
    // Names the section that takes the page body focus through bodyEntry. The hero wins on home,
    // then the library sort bar, then the first non-empty home row; search results use the wall.
    val restoreTarget = when {
        heroEligible -> "hero"
        inLibraryPage -> "library-sort"
        !inLibraryPage && !state.searchMode -> when {
            recentHistory.isNotEmpty() -> "recent"
            state.favoriteItems.isNotEmpty() -> "favorites"
            recent.isNotEmpty() -> "latest"
            else -> "library:${sections.firstOrNull()?.library?.id}"
        }
        else -> "wall"
    }

    // The rows' own steps take a navigation and a body focus; a phone has neither, so they get ones nobody reads.
    val watchNavigation = navigation ?: remember { TvWatchNavigation() }
    val pageBodyFocus = bodyFocus ?: remember { FocusRequester() }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().clipToBounds()
    ) {
        val screenHeight = maxHeight
        // 媒体墙根据实际可用宽度决定列数（2 到 6 列）。
        val screenWidth = maxWidth
        val cellWidth = 132.dp
        // Example: 700 dp gives 5.3, so 5 columns; 200 dp gives 1, raised to 2; 1000 dp gives 7,
        // capped at 6.
        val columns = (screenWidth / cellWidth).toInt().coerceIn(2, 6)
        // Ids are made unique before splitting into rows, so the last row may be shorter: 13 items
        // in 5 columns give rows of 5, 5 and 3.
        val gridPages = remember(gridItems, columns) {
            gridItems.distinctBy { it.id }.chunked(columns)
        }
        // Drawn before the list so it sits behind it; getOrNull yields null for an index outside
        // the hero list.
        if (heroEligible) EmbyHeroBackground(hero.getOrNull(heroIndex.intValue), heroBlend)
        // As an onKeyEvent handler it sees an Up press only after the focused child has not
        // consumed it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent { event ->
                    // 主页列表在顶部时，上键把焦点交给顶部工具栏。
                    if (!home || event.type != KeyEventType.KeyDown || event.key != Key.DirectionUp) {
                        return@onKeyEvent false
                    }
                    // Only while the first item is the first visible one; the scroll then clears
                    // its remaining offset.
                    if (listState.firstVisibleItemIndex != 0) return@onKeyEvent false
                    scrollScope.launch { listState.scrollToItem(0) }
                    // Returns whether focus moved, so the Up press counts as consumed only when
                    // focus reached something above.
                    manager.moveFocus(FocusDirection.Up)
                },
            state = listState,
            contentPadding = PaddingValues(
                start = 0.dp,
                top = if (heroEligible || inLibraryPage) 0.dp else 12.dp,
                end = 0.dp,
                bottom = 28.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Returns a LazyListScope extension, which is invoked here with this list's scope.
            EmbyHomeLazyColumnContent(
                heroEnabled = heroEligible,
                home = home,
                libraryPage = inLibraryPage,
                state = state,
                recentItems = recentHistory,
                recentAddedItems = recent,
                librarySections = sections,
                wallRows = gridPages,
                heroFocused = heroFocusedState,
                firstBody = restoreTarget,
                bodyFocus = pageBodyFocus,
                heroItems = hero,
                heroIndex = heroIndex,
                blend = heroBlend,
                heroMaxHeight = screenHeight.value,
                watchNavigation = watchNavigation,
                onOpenItem = onOpenItem,
                listState = listState,
                onSetSortMode = onSetSortMode,
                topFocus = topFocus,
                wallItems = gridItems,
                scrollScope = scrollScope,
                gridFocus = anchor,
                onResumeItem = onResumeItem,
                librarySettingsVisible = librarySettingsState,
                libraryFocus = libraryFocus,
                onSelectLibrary = onSelectLibrary,
                onClearSearch = onClearSearch,
                columns = columns
            )(this)
        }

        // The toolbar is composed only on home and below the scroll threshold; when it leaves,
        // topFocus is detached, which is why its focus requests are guarded.
        if (home && toolbarVisible) {
            // translationY moves the toolbar up by the hero scroll, so it slides off with the
            // content it overlays.
            Box(
                modifier = Modifier
                    .focusRequester(topFocus)
                    .focusGroup()
                    .fillMaxWidth()
                    .graphicsLayer { translationY = -heroScroll.value }
            ) {
                EmbyHomeToolbar(
                    state = state,
                    onRefresh = onRefresh,
                    onOpenSearch = { searchDialogVisible = true },
                    onOpenRoutes = { routesDialogVisible = true },
                    onOpenFilter = { filterDialogVisible = true },
                    onOpenCloudBackup = { cloudDialogVisible = true },
                    onSetSortMode = onSetSortMode,
                    onEditLibraries = { librarySettingsVisible = true }
                )
            }
        }
        if (searchDialogVisible) {
            // A search closes the dialog; the button is enabled only for a query that is not
            // blank.
            SearchDialog(
                query = state.searchQuery,
                history = state.searchHistory,
                onQueryChange = onSearchQueryChange,
                onSearch = {
                    onSearch()
                    searchDialogVisible = false
                },
                onDismiss = { searchDialogVisible = false },
                enabled = state.searchQuery.isNotBlank()
            )
        }
        if (librarySettingsVisible) {
            EmbyLibrarySettingsDialog(
                settings = state.librarySettings,
                onVisibilityChange = onSetLibraryVisibility,
                onMoveUp = onMoveLibraryUp,
                onMoveDown = onMoveLibraryDown,
                onReset = onResetLibrarySettings,
                onDismiss = { librarySettingsVisible = false }
            )
        }
        if (routesDialogVisible) {
            EmbyRoutesDialog(
                routes = state.routes,
                activeRouteId = state.activeRouteId,
                health = state.routeHealth,
                onAdd = onAddRoute,
                onSelect = onSelectRoute,
                onRemove = onRemoveRoute,
                onTest = onTestRoutes,
                onCloud = {
                    routesDialogVisible = false
                    cloudDialogVisible = true
                },
                onEdit = onEditRoute,
                onDismiss = { routesDialogVisible = false }
            )
        }
        if (filterDialogVisible) {
            // Applying a filter also closes the dialog.
            EmbyLibraryFilterDialog(
                filter = state.libraryFilter,
                onApply = {
                    onSetLibraryFilter(it)
                    filterDialogVisible = false
                },
                onDismiss = { filterDialogVisible = false }
            )
        }
        if (cloudDialogVisible) {
            EmbyCloudBackupDialog(
                updatedAtMs = state.cloudBackupUpdatedAtMs,
                loading = state.cloudBackupLoading,
                onOverwrite = {
                    onBackupCloud()
                    cloudDialogVisible = false
                },
                onDownload = {
                    onDownloadCloud()
                    cloudDialogVisible = false
                },
                onDismiss = { cloudDialogVisible = false }
            )
        }
    }
}

// 主页离开前记下列表位置，返回时据此恢复。
internal fun openDetails(
    state: EmbyUiState,
    watchNavigation: TvWatchNavigation?,
    onOpenItem: (EmbyMediaItem) -> Unit,
    listState: LazyListState,
    item: EmbyMediaItem
) {
    // Only the home page saves its position; library and search pages open details without setting
    // restoreHome. The fields are set before onOpenItem, so they are in place when the screen
    // changes.
    if (state.breadcrumbs.isEmpty() && !state.searchMode && watchNavigation != null) {
        watchNavigation.restoreHome = true
        watchNavigation.homeIndex = listState.firstVisibleItemIndex
        watchNavigation.homeOffset = listState.firstVisibleItemScrollOffset
    }
    onOpenItem(item)
}

// 页面的首个内容区承接页面主体焦点：[first] 是承接焦点的内容区的 key。
internal fun Modifier.bodyEntry(first: String, bodyFocus: FocusRequester?, key: String): Modifier =
    if (key == first && bodyFocus != null) focusRequester(bodyFocus).focusGroup() else this

// The same step called as a plain function (the form the row files use).
@JvmName("bodyEntryOf")
internal fun bodyEntry(modifier: Modifier, first: String, bodyFocus: FocusRequester?, key: String): Modifier =
    modifier.bodyEntry(first, bodyFocus, key)

/** The home's 继续观看 row: each entry resumes, plays from the start, opens its details or leaves the list. */
@Composable
internal fun HomeRecentRow(
    recentItems: List<EmbyHistoryEntry>,
    firstBody: String,
    bodyFocus: FocusRequester,
    onResumeItem: (EmbyMediaItem) -> Unit,
    state: EmbyUiState,
    watchNavigation: TvWatchNavigation,
    onOpenItem: (EmbyMediaItem) -> Unit,
    listState: LazyListState
) {
    // recentItems must not be empty: first() throws on an empty list.
    Column(Modifier.bodyEntry(firstBody, bodyFocus, "recent"), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        HomeSectionTitle("\u7ee7\u7eed\u89c2\u770b", "${recentItems.size} 部")
        TvHomeLazyRow(
            key = "recent",
            firstId = recentItems.first().item.id,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Item ids serve as lazy keys and must be unique in the row, because the lazy row
            // rejects duplicate keys.
            items(recentItems, key = { it.item.id }) { entry ->
                TvRecentActionsCard(
                    recent = entry,
                    onResume = ResumeRecentAction(onResumeItem, entry),
                    onPlayFromStart = PlayFromStartAction(state, entry),
                    onOpenDetails = OpenDetailsAction(entry, state, watchNavigation, onOpenItem, listState),
                    onRemoveHistory = RemoveResumeAction(state, entry)
                )
            }
        }
    }
}

/** A 继续观看 card with its actions: the card resumes; 从头播放, 详情 and 移除 below it. */
@Composable
fun TvRecentActionsCard(
    recent: EmbyHistoryEntry,
    onResume: () -> Unit,
    onPlayFromStart: () -> Unit,
    onOpenDetails: () -> Unit,
    onRemoveHistory: () -> Unit
) {
    // Same width as the card inside it, so the three buttons line up under the picture.
    Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        RecentLandscapeCard(recent, onResume)
        Row {
            TvTextButton(onClick = onPlayFromStart) { Text("从头播放", fontSize = 11.sp) }
            TvTextButton(onClick = onOpenDetails) { Text("详情", fontSize = 11.sp) }
            TvTextButton(onClick = onRemoveHistory) { Text("移除", fontSize = 11.sp) }
        }
    }
}

/** Holds the toolbar's place at the top of the home when no hero does (the toolbar lies over the list). */
@Composable
internal fun HomeTopPlaceholder() {
    // Holds 60 dp so the first row starts below the toolbar drawn over the list.
    Spacer(Modifier.fillMaxWidth().height(60.dp))
}

/** The list's last item while the library or the search loads. */
@Composable
internal fun LoadingContent() {
    Text("正在加载…", modifier = Modifier.fillMaxWidth().padding(16.dp), color = HDSkyMuted, fontSize = 12.sp)
}

/** Every row of the poster wall has the same content type. */
internal object WallRowContentType : (List<EmbyMediaItem>) -> Any? {
    /**
     * A single content type lets the lazy list reuse the composition of any wall row for any
     * other.
     */
    override fun invoke(row: List<EmbyMediaItem>): Any? = "wall-row"
}

// 搜索弹窗，输入与历史交给统一搜索组件。
@Composable
private fun SearchDialog(
    query: String,
    history: List<String>,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean
) {
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            // The dialog always shows the search button.
            SearchField(query, history, onQueryChange, onDismiss, onSearch, enabled, showSearchButton = true)
        }
    }
}

@Composable
// 横向媒体行：标题加去重后的海报列表。
internal fun HomeMediaRow(
    section: EmbyHomeSection,
    onOpenItem: (EmbyMediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        HomeSectionTitle(section.title, "${section.items.size} 部")
        // firstId becomes an empty string for an empty section, because firstOrNull gives null
        // there.
        TvHomeLazyRow(
            key = "latest",
            firstId = section.items.firstOrNull()?.id.orEmpty(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Deduplicated by mediaFocusKey because that value is also the lazy key, and duplicate
            // keys are rejected.
            items(section.items.distinctBy(::mediaFocusKey), key = { mediaFocusKey(it) }) { item ->
                    HomeItem(item, Modifier, currentTitle = section.title, onClick = { onOpenItem(item) })
            }
        }
    }
}

@Composable
// 分区标题与副标题。
internal fun HomeSectionTitle(title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = HDSkyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
    }
}

@Composable
// 继续观看卡片：横向背景图、播放标记与进度条。
fun RecentLandscapeCard(
    entry: EmbyHistoryEntry,
    onClick: () -> Unit
) {
    Column(Modifier.width(220.dp)) {
        Box(
            Modifier
                .homePosterFocus(entry.item.id)
                .clip(RoundedCornerShape(14.dp))
                .tvClickable(onClick = homePosterClick(entry.item.id, onClick))
        ) {
            EmbyBackdropImage(entry.item, Modifier.fillMaxWidth().aspectRatio(1.78f))
            TvGlassPlayIndicator(Modifier.align(Alignment.Center))
            // The bar appears only for a known duration, which also avoids a NaN or infinite
            // ratio.
            if (entry.durationMs > 0) {
                // Example: 30 minutes watched of 120 gives 0.25; a position past the duration is
                // capped at 1.
                LinearProgressIndicator(
                    progress = (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f),
                    modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                    color = HDSkyCyan,
                    trackColor = HDSkyBackground.copy(alpha = 0.8f)
                )
            }
        }
        Text(
            text = continueWatchingTitle(entry.item),
            modifier = Modifier.padding(start = 6.dp, top = 5.dp),
            color = HDSkyText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** A poster card of the home rows and of the wall. */
@Composable
private fun HomeItem(item: EmbyMediaItem, modifier: Modifier, currentTitle: String = "", onClick: () -> Unit) {
    Box(modifier) { PosterMediaCard(item = item, onClick = onClick) }
}

/** The round play mark over a card's picture. */
@Composable
private fun TvGlassPlayIndicator(modifier: Modifier) {
    // A 42 dp dark translucent circle with the play icon centred in it.
    Box(
        modifier.size(42.dp).background(Color.Black.copy(alpha = 0.55f), CircleShape),
        contentAlignment = Alignment.Center
    ) { Icon(Icons.Filled.PlayArrow, contentDescription = "播放", tint = HDSkyText) }
}

/** The search input with the earlier searches to pick from. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchField(
    query: String,
    history: List<String>,
    onQueryChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSearch: () -> Unit,
    enabled: Boolean,
    showSearchButton: Boolean
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("搜索影视", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        TvOutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("片名") },
            singleLine = true
        )
        if (history.isNotEmpty()) {
            Text("搜索历史", color = HDSkyMuted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking an earlier search only fills the field; the search itself still needs
                // the button.
                history.forEach { entry -> TvActionChip(entry) { onQueryChange(entry) } }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TvTextButton(onClick = onDismiss) { Text("取消") }
            // Hidden unless showSearchButton is true, and disabled while enabled is false.
            if (showSearchButton) TvButton(onClick = onSearch, enabled = enabled) { Text("搜索") }
        }
    }
}
