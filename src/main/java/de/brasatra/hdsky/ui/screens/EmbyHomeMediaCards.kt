/*
 * Composable cards show Emby media items on the TV home screen: landscape favorite cards with a
 * title and subtitle, portrait poster cards with an optional name and year, and landscape cards
 * with a centered play icon. Each card wraps its image in a Box whose modifier chain applies
 * homePosterFocus with the item id, sets the item name as the content description and ends with
 * tvCardAction. That action receives the click handler returned by homePosterClick. The text under
 * the image is capped at one or two lines.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.data.TvInteractionBudget
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.homePosterClick
import de.brasatra.hdsky.ui.tv.homePosterFocus
import de.brasatra.hdsky.ui.tv.tvClickable

@Composable
fun FavoriteLandscapeCard(
    item: EmbyMediaItem,
    onClick: () -> Unit,
) {
    // A series name that is null or blank, such as "  ", falls back to the item's own name.
    val title = item.seriesName?.takeIf(String::isNotBlank) ?: item.name
    // The "Episode" match ignores case, so "episode" also takes this branch; every other type gets
    // a year-and-kind subtitle.
    val subtitle = if (item.type.equals("Episode", ignoreCase = true)) {
        // An index of zero or less counts as missing, so the subtitle is just the name; index 3
        // with name "Pilot" gives "第 3 集 · Pilot".
        val episodeNumber = item.indexNumber?.takeIf { it > 0 }
        if (episodeNumber != null) "第 $episodeNumber 集 · ${item.name}" else item.name
    } else {
        // The year is dropped when it is null or not positive, and any non-Series type is labeled
        // 电影; a 2020 movie gives "2020 · 电影", while year 0 leaves only "电影".
        listOfNotNull(item.year?.takeIf { it > 0 }?.toString(), if (item.type.equals("Series", ignoreCase = true)) "剧集" else "电影")
            .joinToString(" · ")
    }
    Column(modifier = Modifier.width(220.dp)) {
        Box(
            modifier = Modifier
                .homePosterFocus(item.id)
                .semantics(mergeDescendants = false) { contentDescription = item.name }
                .tvCardAction(homePosterClick(item.id, onClick)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 1.78 ratio gives a wide backdrop, and the badge declared after it is drawn on
            // top at the top-end corner.
            EmbyBackdropImage(item = item, modifier = Modifier.fillMaxWidth().aspectRatio(1.78f))
            TvSeasonBadge(item = item, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        Text(title, color = HDSkyText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp, top = 5.dp))
        Text(subtitle, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp))
    }
}

@Composable
fun PosterMediaCard(
    item: EmbyMediaItem,
    onClick: () -> Unit,
    grid: Boolean = false,
    imageModifier: Modifier = Modifier,
    showInfo: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first; grid mode then fills the cell width, and otherwise the
    // card is fixed at 124dp.
    Column(modifier = modifier.then(if (grid) Modifier.fillMaxWidth() else Modifier.width(124.dp))) {
        // Because imageModifier starts the chain, the caller's image modifiers apply before focus,
        // semantics and click handling.
        Box(
            modifier = imageModifier
                .homePosterFocus(item.id)
                .semantics(mergeDescendants = false) { contentDescription = item.name }
                .tvCardAction(homePosterClick(item.id, onClick)),
            contentAlignment = Alignment.TopStart,
        ) {
            EmbyPosterImage(item = item, modifier = Modifier.fillMaxWidth().aspectRatio(0.68f))
            TvSeasonBadge(item = item, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        // showInfo = false leaves the poster alone, without its name and year.
        if (!showInfo) return@Column
        Text(item.name, color = HDSkyText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp, top = 5.dp))
        // Without a positive year, the line shows an action word instead: 浏览 for containers and 播放
        // for anything else.
        Text(item.year?.takeIf { it > 0 }?.toString() ?: if (item.isContainer) "浏览" else "播放", color = HDSkyMuted, fontSize = 10.sp, maxLines = 1, modifier = Modifier.padding(start = 6.dp))
    }
}

@Composable
fun LandscapeMediaCard(
    item: EmbyMediaItem,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.width(220.dp)) {
        Box(
            modifier = Modifier
                .homePosterFocus(item.id)
                .semantics(mergeDescendants = false) { contentDescription = item.name }
                .tvCardAction(homePosterClick(item.id, onClick)),
            contentAlignment = Alignment.TopStart,
        ) {
            EmbyBackdropImage(item = item, modifier = Modifier.fillMaxWidth().aspectRatio(1.78f))
            // The icon is declared after the backdrop, so it is drawn over the image's center.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "播放",
                tint = HDSkyText,
                modifier = Modifier.align(Alignment.Center).size(34.dp),
            )
        }
        Text(item.name, color = HDSkyText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp, top = 5.dp))
    }
}

/** Rounds the card, reports focus to the interaction budget and makes it clickable on TV. */
private fun Modifier.tvCardAction(onClick: () -> Unit): Modifier {
    // The chain is built inside composed, and noteFocus fires only when focus is gained, not when
    // it is lost.
    return composed {
        clip(RoundedCornerShape(14.dp))
            .onFocusChanged { state ->
                if (state.isFocused) TvInteractionBudget.noteFocus()
            }
            .tvClickable(onClick = onClick)
    }
}
