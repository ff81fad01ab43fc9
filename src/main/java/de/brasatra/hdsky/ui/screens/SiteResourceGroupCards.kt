/*
 * Renders torrent listings as Compose cards: a grouped card with a poster, summary figures and an
 * expandable list of format subgroups, each of which expands into episode rows, plus a flat card
 * for a single torrent. Selection is owned by the caller. The cards only read selectedTorrentIds
 * and report changes through callbacks, passing either one id or the id list of a whole group. The
 * top card's expansion is passed in by the caller, while format subgroups keep their own. In
 * selection mode a click selects; otherwise it opens or expands, and a long press always toggles
 * selection. Every poster goes through TorrentPoster, which tries candidate images in turn and
 * otherwise falls back to an empty panel.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.data.HDSkyPosterImages
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentFormatGroup
import de.brasatra.hdsky.model.SiteTorrentGroup
import de.brasatra.hdsky.model.siteTorrentActors
import de.brasatra.hdsky.model.siteTorrentChineseTitle
import de.brasatra.hdsky.model.siteTorrentEpisodeLabel
import de.brasatra.hdsky.model.siteTorrentEpisodeRangeLabel
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

/**
 * One entry of the resource list: a series group as an expandable group card (its expansion kept
 * by the caller, by group key), a lone torrent as a torrent card that asks for its poster.
 */
@Composable
fun SiteResourceGroupCard(
    group: SiteTorrentGroup,
    state: SiteResourcesUiState,
    onResolvePoster: (SiteTorrent) -> Unit,
    onOpenDetail: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    expandedGroupKeys: Set<String>,
    onExpandedChanged: (String, Boolean) -> Unit
) {
    if (group.isGrouped) {
        val expanded = group.key in expandedGroupKeys
        SiteTorrentGroupCard(
            group = group,
            expanded = expanded,
            selectionMode = state.selectionMode,
            selectedTorrentIds = state.selectedTorrentIds,
            onToggleExpanded = { onExpandedChanged(group.key, !expanded) },
            onOpen = onOpenDetail,
            onToggleSelection = onToggleSelection,
            onToggleGroupSelection = onToggleGroupSelection,
            onResolvePoster = onResolvePoster
        )
    } else {
        val torrent = group.torrents.single()
        LaunchedEffect(torrent.id, torrent.posterUrl) {
            onResolvePoster(torrent)
        }
        TorrentCard(
            torrent = torrent,
            selectionMode = state.selectionMode,
            selected = torrent.id in state.selectedTorrentIds,
            onOpen = onOpenDetail,
            onToggleSelection = { onToggleSelection(torrent.id) }
        )
    }
}

/**
 * Card for one SiteTorrentGroup, showing figures drawn from all of its torrents. The caller owns
 * its expanded flag and the selection set, so every change goes back through the callbacks. When
 * the card is expanded, it renders one SiteTorrentFormatGroupCard per formatGroups entry and
 * forwards the same selection callbacks to it.
 */
@Composable
fun SiteTorrentGroupCard(
    group: SiteTorrentGroup,
    expanded: Boolean,
    selectionMode: Boolean,
    selectedTorrentIds: Set<Long>,
    onToggleExpanded: () -> Unit,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit
) {
    // The representative torrent is the first one with a non-blank posterUrl, or else simply the
    // first. An empty group returns here and draws nothing, so everything below, including the
    // maxOf calls, always sees at least one torrent.
    val poster = group.torrents.firstOrNull { it.posterUrl.isNotBlank() } ?: group.torrents.firstOrNull() ?: return
    val selectedCount = group.torrents.count { selectedTorrentIds.contains(it.id) }
    // True only when every torrent in the group is in the selection set; for example, 2 of 3
    // selected gives false and an empty circle icon.
    val allSelected = selectedCount == group.torrents.size
    // Keyed on the group key and the representative's id and posterUrl, so the effect reruns when
    // any of them changes. It only asks the caller to resolve a poster while the group's own
    // posterUrl is still blank.
    LaunchedEffect(group.key, poster.id, poster.posterUrl) {
        if (group.posterUrl.isBlank()) onResolvePoster(poster)
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f))
    ) {
        Column {
            // In selection mode a click toggles the whole group's ids; otherwise it expands or
            // collapses the card. A long press toggles the group in either mode, and the caller
            // decides what a toggle of a list means.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {
                            if (selectionMode) onToggleGroupSelection(group.torrents.map { it.id }) else onToggleExpanded()
                        },
                        onLongClick = { onToggleGroupSelection(group.torrents.map { it.id }) }
                    )
                    .padding(13.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (selectionMode) {
                    Icon(
                        imageVector = if (allSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = "选择整组种子",
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(20.dp),
                        tint = if (allSelected) HDSkyCyan else HDSkyMuted
                    )
                }
                // Passes a larger size than TorrentPoster's 72 by 104 dp default, because the
                // group card has more room.
                TorrentPoster(poster, width = 82.dp, height = 116.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // trim() removes the trailing space when seasonLabel is blank, so a title
                    // alone is shown without padding.
                    Text(
                        "${group.title} ${group.seasonLabel}".trim(),
                        color = HDSkyText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )
                    // The Chinese-name and actor lines appear only when the group supplies
                    // non-blank values.
                    group.chineseTitle.takeIf { it.isNotBlank() }?.let { title ->
                        Text(
                            "中文名：$title",
                            color = HDSkyMuted,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    group.actors.takeIf { it.isNotBlank() }?.let { actors ->
                        Text(
                            "主演：$actors",
                            color = HDSkyMuted,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Counts every torrent in the group, across all format subgroups, and the hint
                    // text follows the caller-owned expanded flag.
                    Text(
                        "${group.torrents.size} 个分集 · ${if (expanded) "点击收起" else "点击展开浏览"}",
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Category and promotion come from the representative torrent only, not
                        // from the whole group.
                        Text(
                            poster.category,
                            color = HDSkyCyan,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(8.dp))
                        // Counts only this group's torrents that appear in the shared selection
                        // set.
                        Text(
                            "已选 $selectedCount",
                            color = HDSkyMuted,
                            fontSize = 11.sp
                        )
                        Spacer(Modifier.weight(1f))
                        if (poster.promotion.isNotBlank()) {
                            Text(poster.promotion, color = HDSkyGold, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both figures are maxima over the group, not sums; for example, seeders
                        // of 5, 12 and 3 display as 12.
                        Text("做种 ${group.torrents.maxOf { it.seeders }}", color = HDSkyMuted, fontSize = 11.sp)
                        Text("下载 ${group.torrents.maxOf { it.leechers }}", color = HDSkyMuted, fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        // Unlike the row click, this button always toggles expansion, even in
                        // selection mode, so a user can still open the card while selecting.
                        TvIconButton(
                            onClick = onToggleExpanded,
                            modifier = Modifier.size(28.dp)
                        ) {
                            Text(
                                if (expanded) "⌃" else "⌄",
                                color = HDSkyCyan,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // Subgroups exist in the composition only while the card is expanded, so their
            // remembered state is dropped each time the card collapses.
            if (expanded) {
                Column(
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    group.formatGroups.forEach { formatGroup ->
                        SiteTorrentFormatGroupCard(
                            group = formatGroup,
                            selectionMode = selectionMode,
                            selectedTorrentIds = selectedTorrentIds,
                            onOpen = onOpen,
                            onToggleSelection = onToggleSelection,
                            onToggleGroupSelection = onToggleGroupSelection
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card for one format subgroup. Unlike the outer card, it keeps its expansion in local remembered
 * state, which starts collapsed. It uses the same click rules, with the subgroup's id list as the
 * unit of group selection.
 */
@Composable
private fun SiteTorrentFormatGroupCard(
    group: SiteTorrentFormatGroup,
    selectionMode: Boolean,
    selectedTorrentIds: Set<Long>,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit
) {
    // Keyed on group.key, so a different subgroup appearing in this slot starts collapsed instead
    // of inheriting the previous expansion.
    var expanded by remember(group.key) { mutableStateOf(false) }
    // The id list is rebuilt only when the torrents list changes, so the click lambdas pass the
    // same list across recompositions.
    val torrentIds = remember(group.torrents) { group.torrents.map { it.id } }
    val selectedCount = group.torrents.count { selectedTorrentIds.contains(it.id) }
    // Same all-selected rule as the outer card, applied to this subgroup's torrents only.
    val allSelected = selectedCount == group.torrents.size
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.62f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.62f))
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {
                            if (selectionMode) onToggleGroupSelection(torrentIds) else expanded = !expanded
                        },
                        onLongClick = { onToggleGroupSelection(torrentIds) }
                    )
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (selectionMode) {
                    Icon(
                        imageVector = if (allSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = "选择格式分组",
                        modifier = Modifier.size(18.dp),
                        tint = if (allSelected) HDSkyCyan else HDSkyMuted
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(group.label, color = HDSkyText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The range label is derived from this subgroup's torrents and may be null.
                    // listOfNotNull then drops it, so the line starts with the resource count.
                    val rangeLabel = siteTorrentEpisodeRangeLabel(group.torrents)
                    Text(
                        listOfNotNull(
                            rangeLabel,
                            "${group.torrents.size} 个资源",
                            "已选 $selectedCount",
                            if (expanded) "点击收起" else "点击展开"
                        ).joinToString(" · "),
                        color = HDSkyMuted,
                        fontSize = 10.sp
                    )
                }
                // In selection mode this button selects the subgroup just as the row does, so a
                // subgroup can only be expanded or collapsed outside selection mode.
                TvIconButton(
                    onClick = {
                        if (selectionMode) onToggleGroupSelection(torrentIds) else expanded = !expanded
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    Text(
                        if (expanded) "⌃" else "⌄",
                        color = HDSkyCyan,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            if (expanded) {
                Column(
                    modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Each episode row checks membership on its own, so one set lookup per torrent
                    // decides its icon.
                    group.torrents.forEach { torrent ->
                        val selected = selectedTorrentIds.contains(torrent.id)
                        // Wraps the id-taking callback into a no-argument one that stays stable
                        // per torrent. Because of this, the remember inside SiteTorrentEpisodeRow,
                        // which is keyed on this lambda, does not rebuild its click handler on
                        // every recomposition.
                        val onToggle = remember(onToggleSelection, torrent) { { onToggleSelection(torrent.id) } }
                        SiteTorrentEpisodeRow(
                            torrent = torrent,
                            selectionMode = selectionMode,
                            selected = selected,
                            onOpen = onOpen,
                            onToggleSelection = onToggle
                        )
                    }
                }
            }
        }
    }
}

/**
 * Compact row for one torrent inside an expanded subgroup. A click opens the torrent, or toggles
 * it in selection mode, and a long press always toggles it. It shows an episode tag, the title, an
 * optional subtitle, the size, the promotion and the seeder count.
 */
@Composable
private fun SiteTorrentEpisodeRow(
    torrent: SiteTorrent,
    selectionMode: Boolean,
    selected: Boolean,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: () -> Unit
) {
    // The handler is rebuilt only when the mode, either callback or the torrent changes, and it
    // reads selectionMode at click time from the captured value.
    val onClick = remember(selectionMode, onToggleSelection, onOpen, torrent) {
        { if (selectionMode) onToggleSelection() else onOpen(torrent) }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onToggleSelection)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (selectionMode) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = "选择分集",
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(18.dp),
                tint = if (selected) HDSkyCyan else HDSkyMuted
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tag is derived from the title; when no episode label can be derived, the
                // generic "分集" text is shown instead.
                Text(
                    siteTorrentEpisodeLabel(torrent.title) ?: "分集",
                    color = HDSkyCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    torrent.title,
                    color = HDSkyText,
                    fontSize = 12.sp,
                    maxLines = 2
                )
            }
            // A blank subtitle leaves no empty line, keeping rows the same height as rows without
            // metadata.
            if (torrent.subtitle.isNotBlank()) {
                Text(
                    torrent.subtitle,
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(torrent.size, color = HDSkyMuted, fontSize = 11.sp)
                if (torrent.promotion.isNotBlank()) {
                    Text(torrent.promotion, color = HDSkyGold, fontSize = 11.sp, maxLines = 1)
                }
                Spacer(Modifier.weight(1f))
                // Per-torrent seeders only; leechers are shown on the group card, not here.
                Text("做种 ${torrent.seeders}", color = HDSkyMuted, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Standalone card for one torrent, outside any group. It follows the same click rules as the
 * episode row. It adds poster, Chinese metadata parsed from the subtitle, category, size,
 * completion count and publish time.
 */
@Composable
fun TorrentCard(
    torrent: SiteTorrent,
    selectionMode: Boolean,
    selected: Boolean,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: () -> Unit
) {
    val onClick = remember(selectionMode, onToggleSelection, onOpen, torrent) {
        { if (selectionMode) onToggleSelection() else onOpen(torrent) }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .combinedClickable(onClick = onClick, onLongClick = onToggleSelection),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (selectionMode) {
                Icon(
                    imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = "选择种子",
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(20.dp),
                    tint = if (selected) HDSkyCyan else HDSkyMuted
                )
            }
            // Uses TorrentPoster's default size, which is smaller than the group card's.
            TorrentPoster(torrent)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text(
                    torrent.title,
                    color = HDSkyText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                // The Chinese name and actors are parsed from this torrent's subtitle, whereas the
                // group card reads them ready-made from the group.
                TorrentChineseMetadata(torrent)
                if (torrent.subtitle.isNotBlank()) {
                    Text(torrent.subtitle, color = HDSkyMuted, fontSize = 12.sp, maxLines = 2)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(torrent.category, color = HDSkyCyan, fontSize = 11.sp, maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                    Text(torrent.size, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1)
                    Spacer(Modifier.weight(1f))
                    if (torrent.promotion.isNotBlank()) {
                        Text(torrent.promotion, color = HDSkyGold, fontSize = 11.sp, maxLines = 1)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("做种 ${torrent.seeders}", color = HDSkyMuted, fontSize = 11.sp)
                    Text("下载 ${torrent.leechers}", color = HDSkyMuted, fontSize = 11.sp)
                    // The completion figure is hidden at zero, so a new torrent shows only seeders
                    // and leechers.
                    if (torrent.completed > 0) {
                        Text("完成 ${torrent.completed}", color = HDSkyMuted, fontSize = 11.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // The publish text is shown as provided, without parsing, and is omitted when
                    // blank.
                    if (torrent.published.isNotBlank()) {
                        Text(torrent.published, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Extracts a Chinese title and an actor list from a subtitle string and shows each on one
 * ellipsized line. Either line is skipped when its extractor returns a blank string, so a subtitle
 * with neither renders nothing.
 */
@Composable
private fun TorrentChineseMetadata(torrent: SiteTorrent) {
    siteTorrentChineseTitle(torrent.subtitle).takeIf { it.isNotBlank() }?.let { title ->
        Text(
            "中文名：$title",
            color = HDSkyMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    siteTorrentActors(torrent.subtitle).takeIf { it.isNotBlank() }?.let { actors ->
        Text(
            "主演：$actors",
            color = HDSkyMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows a torrent's poster by trying a list of candidate images from HDSkyPosterImages, advancing
 * one candidate on each load error. When the URL is blank or every candidate has failed, it draws
 * an empty bordered panel of the same size, so the surrounding layout never shifts.
 */
@Composable
fun TorrentPoster(
    torrent: SiteTorrent,
    width: Dp = 72.dp,
    height: Dp = 104.dp
) {
    // All three remembered values are keyed on posterUrl. A new URL rebuilds the candidate list,
    // resets the index to 0 and clears the failed flag, so each poster starts fresh.
    val posterCandidates = remember(torrent.posterUrl) {
        HDSkyPosterImages.candidates(torrent.posterUrl)
    }
    var candidateIndex by remember(torrent.posterUrl) { mutableStateOf(0) }
    var failed by remember(torrent.posterUrl) { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val context = LocalContext.current
    // The placeholder uses the same width, height and shape as the image, so the card keeps its
    // size whether or not the image loads.
    if (torrent.posterUrl.isBlank() || failed) {
        Surface(
            modifier = Modifier.size(width, height),
            shape = shape,
            color = HDSkyPanelSoft,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {}
    } else {
        // The request is built from the original URL and the current candidate. Changing
        // candidateIndex in onError recomposes this call with a new model, which starts the next
        // load.
        AsyncImage(
            model = HDSkyPosterImages.request(context, torrent.posterUrl, posterCandidates[candidateIndex]),
            contentDescription = torrent.subtitle.ifBlank { torrent.title },
            imageLoader = HDSkyPosterImages.imageLoader(context),
            modifier = Modifier.size(width, height).clip(shape),
            contentScale = ContentScale.Crop,
            onError = {
                // Try the next poster candidate before giving up
                if (candidateIndex < posterCandidates.lastIndex) {
                    // With 3 candidates, lastIndex is 2. Errors at index 0 and 1 advance to 1 and
                    // 2, and an error at 2 sets failed, which swaps in the placeholder.
                    candidateIndex += 1
                } else {
                    // Once set, failed stays true until posterUrl changes, so a broken poster is
                    // not retried on every recomposition.
                    failed = true
                }
            }
        )
    }
}
