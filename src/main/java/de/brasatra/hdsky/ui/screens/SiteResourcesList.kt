/*
 * Renders the site-resource browsing screen as a single lazy list. The list holds sub-page tabs, a
 * header, an optional category filter, and then one of three things: a login prompt, a loading
 * spinner, or grouped torrent cards followed by a pager. The scroll position controls a compact
 * search bar that fades in over the top once the first list item has scrolled away. A change of
 * query, category or page jumps back to the top and collapses every group. All lasting changes
 * leave through callbacks, and only transient UI flags live here. Category ordering is edited as a
 * local draft in a dialog and passed on only when saved.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.groupSiteTorrents
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * Reads `state` without changing it. Selection, paging, login and category order all go through
 * the callbacks. Local state covers only the compact-search flag, which group cards are expanded,
 * and whether the sort dialog is open.
 */
@Composable
fun SiteResourcesScrollableContent(
    state: SiteResourcesUiState,
    topContent: @Composable () -> Unit,
    header: @Composable (showCompactSearch: Boolean) -> Unit,
    compactSearch: @Composable () -> Unit,
    onSelectCategory: (Int) -> Unit,
    onSaveCategoryOrder: (List<Int>) -> Unit,
    onResetCategoryOrder: () -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit,
    onOpenDetail: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onOpenLogin: () -> Unit
) {
    val listState = rememberLazyListState()
    var showCompactSearch by remember { mutableStateOf(false) }
    // Holds the `group.key` values of expanded group cards. It is a set, so expanding a group
    // twice keeps one entry.
    var expandedGroupKeys by remember { mutableStateOf<Set<String>>(emptySet()) }
    var categorySortVisible by remember { mutableStateOf(false) }
    // The grouping is recomputed only when `state.items` changes. `remember` compares its key by
    // equality, so an equal list reuses the previous groups.
    val groups = remember(state.items) { groupSiteTorrents(state.items) }
    // Index 0 is the tabs item. As soon as it scrolls out, for example `firstVisible` = 1 with the
    // header at the top, the compact search is shown. Returning to 0 hides it again.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { firstVisible ->
                showCompactSearch = firstVisible > 0
            }
    }
    // This also runs on first composition. Each later change to query, category or page scrolls to
    // the top. The flag is cleared at once instead of waiting for the index flow to report 0.
    // Clearing the expanded keys stops a group on the new page that shares a key from opening
    // already expanded.
    LaunchedEffect(state.query, state.selectedCategoryId, state.page) {
        listState.scrollToItem(0)
        showCompactSearch = false
        expandedGroupKeys = emptySet()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Lazy items need unique keys. Two groups with the same `key` would produce duplicate
            // item keys, and Compose rejects duplicate keys in a lazy list.
            item(key = "resource-sub-page-tabs") {
                topContent()
            }
            item(key = "site-resource-header") {
                header(showCompactSearch)
            }
            // The filter row appears only with a session. `CategoryRow` also draws nothing when
            // the category list is empty.
            if (state.sessionAvailable) {
                item(key = "site-resource-categories") {
                    CategoryRow(state.categories, state.selectedCategoryId, onSelectCategory, onOpenSort = { categorySortVisible = true })
                }
            }
            when {
                // The branches are checked in order. The login card wins only when there are no
                // items, so missing session plus existing items falls through to the item list.
                // Likewise, loading with items already present keeps the items visible and shows
                // no spinner.
                !state.sessionAvailable && state.items.isEmpty() -> item(key = "site-resource-login") {
                    SiteLoginCard(onOpenLogin)
                }
                state.loading && state.items.isEmpty() -> item(key = "site-resource-loading") {
                    LoadingCard()
                }
                else -> {
                    // The empty card does not replace the pager. The pager item below is still
                    // added, so paging stays reachable from an empty page.
                    if (state.items.isEmpty()) {
                        item(key = "site-resource-empty") { EmptyCard("暂无做种资源", "当前页面没有解析到做种资源。") }
                    }
                    groups.forEach { group ->
                        item(key = "site-resource-group-${group.key}") {
                            // Expanding adds the key to the set and collapsing removes it. Each
                            // new set assignment recomposes the list.
                            SiteResourceGroupCard(group, state, onResolvePoster, onOpenDetail, onToggleSelection, onToggleGroupSelection, expandedGroupKeys, onExpandedChanged = { key, expanded ->
                                expandedGroupKeys = if (expanded) expandedGroupKeys + key else expandedGroupKeys - key
                            })
                        }
                    }
                    item(key = "site-resource-pager") {
                        SiteResourcePager(state, onPreviousPage, onNextPage)
                    }
                }
            }
        }
        // Sits in the same `Box` as the list and aligns to the top, so it draws over the list
        // rather than pushing it down.
        AnimatedVisibility(
            visible = showCompactSearch,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = HDSkyPanel,
                shadowElevation = 6.dp
            ) {
                compactSearch()
            }
        }
    }
    // The dialog is also hidden while the category list is empty. `categorySortVisible` stays true
    // in that case, so the dialog comes back once categories arrive.
    if (categorySortVisible && state.categories.isNotEmpty()) {
        CategoryOrderDialog(
            categories = state.categories,
            onDismiss = { categorySortVisible = false },
            onSave = { ids ->
                onSaveCategoryOrder(ids)
                categorySortVisible = false
            },
            onReset = onResetCategoryOrder
        )
    }
}

/**
 * Shows a collapsible card. The header row toggles a local `expanded` flag, and when open, a
 * scrollable chip row and a button that opens the sort dialog appear.
 */
@Composable
internal fun CategoryRow(
    categories: List<SiteResourceCategory>,
    selectedId: Int,
    onSelect: (Int) -> Unit,
    onOpenSort: () -> Unit
) {
    if (categories.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    // Falls back to the "all" label when no category has `selectedId`. That includes id 0, which
    // the first chip uses for the unfiltered view.
    val selectedName = categories.firstOrNull { it.id == selectedId }?.name ?: "全部"
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel.copy(alpha = 0.72f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f))
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .tvClickable { expanded = !expanded }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("分类筛选", color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("当前：$selectedName · ${categories.size} 个分类", color = HDSkyMuted, fontSize = 10.sp)
                }
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "收起分类筛选" else "展开分类筛选",
                    tint = HDSkyCyan
                )
            }
            // The chips and the order button exist only while expanded. Collapsing removes them
            // from composition.
            if (expanded) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The "all" chip is fixed at the front and sends 0. The category chips follow
                    // in list order, so a saved order shows up here.
                    ResourceCategoryChip("全部", selectedId == 0) { onSelect(0) }
                    categories.forEach { category ->
                        ResourceCategoryChip(category.name, selectedId == category.id) { onSelect(category.id) }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TvOutlinedButton(onClick = onOpenSort) { androidx.compose.material3.Text("调整顺序", fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * A selected chip uses cyan for its fill tint, border and text. An unselected chip uses the panel
 * and line colours.
 */
@Composable
private fun ResourceCategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.tvClickable(onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.18f) else HDSkyPanelSoft,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (selected) HDSkyCyan else HDSkyMuted,
            fontSize = 11.sp
        )
    }
}

/**
 * Reorders a local copy of the categories. Nothing is reported until the confirm button passes the
 * new id order to `onSave`.
 */
@Composable
private fun CategoryOrderDialog(
    categories: List<SiteResourceCategory>,
    onDismiss: () -> Unit,
    onSave: (List<Int>) -> Unit,
    onReset: () -> Unit
) {
    // The draft is rebuilt whenever the `categories` argument changes, for example after a reset
    // supplies a new list. Any unsaved moves are lost at that point.
    var draft by remember(categories) { mutableStateOf(categories) }
    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvButton(onClick = {
                onSave(draft.map { it.id }.filter { it > 0 })
            }) { androidx.compose.material3.Text("保存排序", fontSize = 11.sp) }
        },
        dismissButton = {
            TvTextButton(onClick = onReset) { androidx.compose.material3.Text("恢复默认", fontSize = 11.sp) }
        },
        title = { androidx.compose.material3.Text("调整分类顺序", color = HDSkyCyan) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("使用上下箭头调整顺序，保存后会在资源页长期保留。", color = HDSkyMuted, fontSize = 11.sp)
                // Each row shows the name, cut to one line with an ellipsis, the id, and up/down
                // buttons that act on this row's current index.
                draft.forEachIndexed { index, category ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = HDSkyPanelSoft,
                        border = BorderStroke(1.dp, HDSkyLine)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(category.name, color = HDSkyText, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("ID ${category.id}", color = HDSkyMuted, fontSize = 10.sp)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // A new list is built so that the state assignment triggers
                                // recomposition. `removeAt` returns the moved element and `add`
                                // puts it back one slot earlier. For example, [A, B, C] at index 2
                                // becomes [A, C, B]. At index 0 nothing changes.
                                FocusIconButton(onClick = {
                                    if (index > 0) draft = draft.toMutableList().apply { add(index - 1, removeAt(index)) }
                                }, normalSize = 30.dp, focusedSize = 34.dp) {
                                    Icon(Icons.Filled.KeyboardArrowUp, "上移", tint = HDSkyCyan, modifier = Modifier.size(18.dp))
                                }
                                // This mirrors the up move. For example, [A, B, C] at index 0
                                // removes A to give [B, C], then inserts it at 1 to give [B, A,
                                // C]. The last row does not move.
                                FocusIconButton(onClick = {
                                    if (index < draft.lastIndex) draft = draft.toMutableList().apply { add(index + 1, removeAt(index)) }
                                }, normalSize = 30.dp, focusedSize = 34.dp) {
                                    Icon(Icons.Filled.KeyboardArrowDown, "下移", tint = HDSkyCyan, modifier = Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Reuses `EmptyCard` with a button that hands off to the caller's login flow.
 */
@Composable
internal fun SiteLoginCard(onOpenLogin: () -> Unit) {
    EmptyCard(
        title = "先登录 HDSKY",
        subtitle = "站内资源需要 HDSKY Cookie 才能浏览和下载，登录过程会在官方页面完成。",
        action = { TvButton(onClick = onOpenLogin) { androidx.compose.material3.Text("前往登录", fontSize = 11.sp) } }
    )
}

@Composable
private fun LoadingCard() {
    // A centred spinner with fixed padding, used only while the first load has no items to show.
    Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = HDSkyCyan)
    }
}

/**
 * The optional `action` is drawn under the subtitle only when it is supplied. Without it the card
 * shows text only.
 */
@Composable
private fun EmptyCard(title: String, subtitle: String, action: (@Composable () -> Unit)? = null) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        shape = RoundedCornerShape(20.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = HDSkyMuted, fontSize = 12.sp)
            action?.invoke()
        }
    }
}
