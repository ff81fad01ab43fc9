/*
 * Shows the detail page of an Emby item in a TV layout. The entry composable resolves the item,
 * fills a blank overview from a metadata supplement, decides whether the item is a series and
 * picks the episode to feature, then hands everything to the body composable. The body lays out
 * the hero, back and restart buttons, media facts, version chips, season tabs with an episode row,
 * and a filterable cast row. A TvDetailFocus remembered per item id is published through
 * LocalDetailFocus and is the shared focus state: the entry sets its enterEpisodes callback and
 * focuses its top requester, and the episode row binds its episode requester to the featured card.
 * State comes in only through EmbyUiState, and every choice goes back out through the callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import de.brasatra.hdsky.ui.UserAvatar
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.detailPlaybackLabel
import de.brasatra.hdsky.ui.findDetailResumeEntry
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.tvClickable
import kotlinx.coroutines.launch

@Composable
fun EmbyDetailsScreen(
    state: EmbyUiState,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onSelectVersion: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onSelectDetailVersion: (String) -> Unit,
    onSearchActor: (EmbyPerson) -> Unit
) {
    // With no detail item the screen draws nothing at all.
    val selectedItem = state.detailItem ?: return
    val supplement = rememberMetadataSupplement(selectedItem)
    // Only a blank server overview is replaced; a missing supplement leaves it as an empty string.
    val detailItem = selectedItem.copy(overview = selectedItem.overview.ifBlank { supplement?.overview.orEmpty() })
    // A directoryKind of "tv" alone makes a series; the type field counts only when directoryKind
    // is null or blank, and is compared ignoring case, so "series" also matches, while a non-blank
    // kind such as "movie" is never a series.
    val isSeries = detailItem.directoryKind == "tv" || (detailItem.directoryKind.isNullOrBlank() && detailItem.type.equals("Series", true))
    // Falls back to the first season when selectedSeasonId matches none, for example an empty id
    // before any season was chosen.
    val selectedSeason = state.detailSeasons.firstOrNull { it.id == state.selectedSeasonId } ?: state.detailSeasons.firstOrNull()
    val resumeEntry = findDetailResumeEntry(detailItem, state.recentItems)
    // Seasons are matched by indexNumber rather than id, so several season entries sharing a
    // number pool their episodes.
    val seasonCandidates = state.detailSeasons.filter { it.indexNumber == selectedSeason?.indexNumber }.flatMap { it.episodes }
    // A blank detailVersionId keeps every episode; otherwise only episodes whose seriesId equals
    // the chosen version id remain.
    val scopedEpisodes = seasonCandidates.filter {
        state.detailVersionId.isBlank() || it.seriesId == state.detailVersionId
    }
    // Prefer the resumed episode, then the same season/episode number, then the first episode.
    val preferredEpisode = scopedEpisodes.firstOrNull { it.id == resumeEntry?.item?.id }
        ?: scopedEpisodes.firstOrNull {
            // Matching season and episode numbers lets a resume point whose episode id is absent
            // from the scoped list still select the same episode, e.g. season 2 episode 5.
            resumeEntry?.item?.let { current ->
                it.indexNumber == current.indexNumber && it.parentIndexNumber == current.parentIndexNumber
            } == true
        }
        ?: scopedEpisodes.firstOrNull()
    val playbackLabel = detailPlaybackLabel(detailItem, state.recentItems)
    // Keyed on the item id, so opening another item creates fresh requesters while recompositions
    // of the same item keep them.
    val detailFocus = remember(detailItem.id) { TvDetailFocus() }
    val detailScroll = rememberScrollState()
    val focusScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Reassigned on every composition so the callback sees the current isSeries and state when it
    // runs.
    detailFocus.enterEpisodes = {
        focusScope.launch {
            serviceDetailEnterEpisodes(isSeries, state, focusManager, detailFocus)
        }
    }

    // Runs once per item id: scroll to the top, wait one frame so the hero's requester is
    // attached, then focus it; runCatching absorbs the exception requestFocus throws for an
    // unattached requester.
    LaunchedEffect(detailItem.id) {
        detailScroll.scrollTo(0)
        withFrameNanos { }
        runCatching { detailFocus.top.requestFocus() }
    }

    // Descendants read this object; the body takes its episode requester from LocalDetailFocus for
    // the episode row.
    CompositionLocalProvider(LocalDetailFocus provides detailFocus) {
        TvDetailColumn(state = detailScroll, modifier = Modifier.fillMaxSize()) {
            SeriesDetailContent(
                isSeries = isSeries,
                state = state,
                detailItem = detailItem,
                preferredEpisode = preferredEpisode,
                playbackLabel = playbackLabel,
                onOpenItem = onOpenItem,
                onSelectVersion = onSelectVersion,
                onToggleFavorite = onToggleFavorite,
                onTogglePlayed = onTogglePlayed,
                onGoBack = onGoBack,
                onRefresh = onRefresh,
                onSelectSeason = onSelectSeason,
                onSelectDetailVersion = onSelectDetailVersion,
                onSearchActor = onSearchActor
            )
        }
    }
}

@Composable
private fun CastRow(
    people: List<EmbyPerson>,
    onSearchActor: (EmbyPerson) -> Unit
) {
    // The filter text lives only in this row and resets when the row leaves composition.
    var query by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("演员", color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        TvOutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            label = { Text("搜索演员") }
        )
        // A blank query keeps everyone; otherwise a case-insensitive substring match on the name,
        // then duplicates by id are dropped so the LazyRow keys stay unique, which LazyRow
        // requires.
        val matching = people.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
            .distinctBy { it.id }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(matching, key = { it.id }) { person -> ActorCard(person, onSearchActor) }
        }
    }
}

@Composable
private fun SeasonTabs(
    seasons: List<EmbySeason>,
    selectedId: String,
    onSelectSeason: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("分季", modifier = Modifier.padding(horizontal = 16.dp), color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        LazyRow(
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed by season id; the caller passes seasons already made distinct by index number.
            items(seasons, key = { it.id }) { season ->
                SeasonTab(season, selectedId, onSelectSeason)
            }
        }
    }
}

@Composable
fun EpisodeRow(
    season: EmbySeason?,
    onOpenItem: (EmbyMediaItem) -> Unit,
    preferredId: String = "",
    entry: androidx.compose.ui.focus.FocusRequester? = null
) {
    // A null season draws nothing.
    season ?: return
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // indexOfFirst gives -1 for an empty or unknown preferredId, which coerceAtLeast turns
        // into 0, so the first episode becomes both the start and the focus target.
        val preferredIndex = season.episodes.indexOfFirst { it.id == preferredId }.coerceAtLeast(0)
        // The initial index applies only when the state is first created; the effect below scrolls
        // again whenever preferredId changes.
        val listState = androidx.compose.foundation.lazy.rememberLazyListState(preferredIndex)
        LaunchedEffect(preferredId) {
            listState.scrollToItem(preferredIndex)
        }
        LazyRow(
            state = listState,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(season.episodes, key = { it.id }) { episode ->
                EpisodeCard(
                    item = episode,
                    onClick = { onOpenItem(episode) },
                    imageModifier = Modifier
                        .then(
                            if (season.episodes.indexOf(episode) == preferredIndex && entry != null) {
                                Modifier.focusRequester(entry)
                            } else Modifier
                        )
                )
            }
        }
    }
}

@Composable
private fun EpisodeCard(item: EmbyMediaItem, onClick: () -> Unit, imageModifier: Modifier = Modifier) {
    Column(
        modifier = Modifier.width(180.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Clipping before tvClickable keeps the click and focus area inside the rounded corners.
        Box(
            modifier = imageModifier
                .clip(RoundedCornerShape(14.dp))
                .tvClickable(onClick = onClick)
        ) {
            // A ratio of 1.78 is about 16:9, so at the 180 dp card width the image is about 101 dp
            // tall.
            EmbyBackdropImage(item, Modifier.fillMaxWidth().aspectRatio(1.78f))
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(42.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
            ) {
                Icon(Icons.Filled.PlayArrow, "播放", tint = HDSkyText, modifier = Modifier.align(Alignment.Center))
            }
        }
        // A non-positive index shows a question mark, e.g. indexNumber 0 renders "第 ? 集".
        Text(
            "第 ${item.indexNumber.takeIf { it > 0 } ?: "?"} 集",
            color = HDSkyText,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp)
        )
        // The overview line appears only when it is not blank and is cut to two lines.
        item.overview.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = HDSkyMuted,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** The body of a movie's or a series' page: hero with play, facts, versions, seasons with episodes, cast. */
@Composable
private fun SeriesDetailContent(
    isSeries: Boolean,
    state: EmbyUiState,
    detailItem: EmbyMediaItem,
    preferredEpisode: EmbyMediaItem?,
    playbackLabel: String?,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onSelectVersion: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onSelectDetailVersion: (String) -> Unit,
    onSearchActor: (EmbyPerson) -> Unit
) {
    // Tabs are deduplicated by indexNumber, while the selection lookup uses the full list, so the
    // id of any same-numbered season still resolves.
    val seasons = state.detailSeasons.distinctBy { it.indexNumber }
    val selectedSeason = state.detailSeasons.firstOrNull { it.id == state.selectedSeasonId } ?: seasons.firstOrNull()
    // Only a series passes a featured episode to the hero.
    TvDetailHero(
        item = detailItem,
        episode = if (isSeries) preferredEpisode else null,
        seasonCount = seasons.size,
        loading = state.detailLoading,
        playbackLabel = playbackLabel,
        // With a resume point (the label's), play resumes there through the resume list's path.
        onPlay = { item ->
            val resume = state.resumeItem
            val entry = findDetailResumeEntry(detailItem, state.recentItems)
            if (resume != null && entry != null) resume(entry.item) else onOpenItem(item)
        },
        onToggleFavorite = { onToggleFavorite(detailItem) },
        onTogglePlayed = { onTogglePlayed(detailItem) },
        onGoBack = onGoBack,
        onRefresh = onRefresh
    )
    Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TvOutlinedButton(onClick = onGoBack) { Text("返回") }
        // The restart button needs a playback label, a playFromStart callback and a target, so a
        // series with no featured episode gets none.
        if (playbackLabel != null) {
            val playFromStart = state.playFromStart
            val target = if (isSeries) preferredEpisode else detailItem
            if (playFromStart != null && target != null) TvOutlinedButton(onClick = { playFromStart(target) }) { Text("从头播放") }
        }
    }
    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TvDetailMediaFacts(detailItem)
        // Version chips appear only when there are at least two versions.
        if (state.detailVersions.size > 1) {
            Text("版本", color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.detailVersions, key = { it.id }) { version ->
                    val label = listOf(version.versionLibraryName, version.sourceInfoLabel.ifBlank { version.container })
                        .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { version.name }
                    // Only a series marks a chosen version; choosing the marked one again sends an
                    // empty id, which clears the episode filter, while a movie switches versions
                    // through onSelectVersion.
                    val selected = isSeries && version.id == state.detailVersionId
                    TvActionChip(if (selected) "✓ $label" else label) {
                        if (isSeries) onSelectDetailVersion(if (selected) "" else version.id) else onSelectVersion(version)
                    }
                }
            }
        }
    }
    if (isSeries && seasons.isNotEmpty()) {
        SeasonTabs(seasons, selectedSeason?.id.orEmpty(), onSelectSeason)
        // Same season and version filter as the entry composable, plus deduplication by id so
        // episode keys stay unique.
        val episodes = state.detailSeasons.filter { it.indexNumber == selectedSeason?.indexNumber }.flatMap { it.episodes }
            .filter { state.detailVersionId.isBlank() || it.seriesId == state.detailVersionId }
            .distinctBy { it.id }
        EpisodeRow(selectedSeason?.copy(episodes = episodes), onOpenItem, preferredEpisode?.id.orEmpty(), LocalDetailFocus.current?.episode)
        val loadMore = state.loadMoreEpisodes
        // Load more appears when the selected season reports more episodes than it holds, compared
        // against that one season's list rather than the merged list.
        if (selectedSeason != null && loadMore != null && selectedSeason.episodeCount > selectedSeason.episodes.size) {
            TvOutlinedButton(onClick = loadMore, modifier = Modifier.padding(horizontal = 16.dp)) { Text("加载更多剧集") }
        }
    }
    if (detailItem.cast.isNotEmpty()) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) { CastRow(detailItem.cast, onSearchActor) }
    }
}

/** Down from the hero buttons: into the episodes of a series, else on to the next control. */
private fun serviceDetailEnterEpisodes(
    isSeries: Boolean,
    state: EmbyUiState,
    focusManager: FocusManager,
    detailFocus: TvDetailFocus
) {
    // Enters the episodes only for a series with at least one loaded episode in any season and
    // only if the requester accepts focus; a failing requestFocus falls through to plain downward
    // movement.
    if (isSeries && state.detailSeasons.any { it.episodes.isNotEmpty() } && runCatching { detailFocus.episode.requestFocus() }.isSuccess) return
    focusManager.moveFocus(FocusDirection.Down)
}

/** A cast member; choosing one searches the library for the person's works. */
@Composable
private fun ActorCard(person: EmbyPerson, onSearchActor: (EmbyPerson) -> Unit) {
    // Clipping before tvClickable keeps the click and focus area inside the rounded corners.
    Column(
        modifier = Modifier.width(96.dp).clip(RoundedCornerShape(12.dp)).tvClickable(onClick = { onSearchActor(person) }),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UserAvatar(url = person.imageUrl, modifier = Modifier.size(72.dp), fontSize = 24.sp, fallbackName = person.name)
        Spacer(Modifier.height(4.dp))
        Text(person.name, color = HDSkyText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The role line appears only when the role is not blank.
        if (person.role.isNotBlank()) Text(person.role, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One season in the season row; the selected one stands out. */
@Composable
private fun SeasonTab(season: EmbySeason, selectedId: String, onSelectSeason: (String) -> Unit) {
    // The season whose id equals selectedId gets a "● " prefix; tapping passes the season's own id
    // back out.
    TvActionChip(if (season.id == selectedId) "● ${season.name}" else season.name) { onSelectSeason(season.id) }
}
