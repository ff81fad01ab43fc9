/*
 * Draws the top of an Emby detail page: a 1dp focus anchor, a 16:9 backdrop with play, favorite,
 * played and refresh buttons over it, and below that the name, a year/runtime/kind line and the
 * overview. Focus targets come from LocalDetailFocus when it is provided; otherwise they fall back
 * to the page body focus or to local requesters. detailDown handlers steer down-presses from the
 * anchor to play, then to favorite, then into the episodes. The play target depends on whether the
 * item counts as a series, and the button is disabled when there is nothing to play.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.LocalTvPageBodyFocus
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton

@Composable
fun TvDetailHero(
    item: EmbyMediaItem,
    episode: EmbyMediaItem?,
    seasonCount: Int,
    loading: Boolean,
    playbackLabel: String?,
    onPlay: (EmbyMediaItem) -> Unit,
    onToggleFavorite: () -> Unit,
    onTogglePlayed: () -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // directoryKind decides first, and the type "Series" (ignoring case) counts only when
    // directoryKind is blank. For example, directoryKind "movie" with type "Series" is not a
    // series.
    val isSeries = item.directoryKind == "tv" || (item.directoryKind.isBlank() && item.type.equals("Series", true))
    // For a series, or whenever an episode is passed, only the episode plays, and a null episode
    // disables the button. Otherwise the item itself plays.
    val playable = if (isSeries || episode != null) episode else item
    val defaultFocus = remember { FocusRequester() }
    // This must be the same requester the play button attaches, so that the anchor's down-press
    // reaches play when no detail focus is provided.
    val pageFocus = LocalTvPageBodyFocus.current ?: defaultFocus
    val focus = LocalDetailFocus.current
    val topDefaultFocus = remember { FocusRequester() }
    // 顶部锚点优先使用详情导航提供的焦点。
    val topFocus = focus?.top ?: topDefaultFocus

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 1dp 焦点锚点：向下移动时把焦点交给播放按钮。
        Spacer(
            Modifier
                .size(1.dp)
                .focusRequester(topFocus)
                .detailDown { runCatching { (focus?.play ?: pageFocus).requestFocus() } }
                .focusable()
        )
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            EmbyBackdropImage(
                item = item,
                modifier = Modifier.fillMaxSize(),
                widthPx = 1280,
                contentScale = ContentScale.Fit
            )

            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .width(215.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                TvButton(
                    onClick = { playable?.let(onPlay) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus?.play ?: pageFocus)
                        .detailDown { runCatching { focus?.favorite?.requestFocus() } }
                        .heightIn(min = 44.dp),
                    enabled = playable != null,
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = playbackLabel ?: when {
                            loading && playable == null -> "读取中…"
                            isSeries -> "播放第一集"
                            else -> "播放"
                        },
                        maxLines = 1
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // The favorite button gets a requester, and a down route into the episodes,
                    // only when detail focus is provided.
                    TvOutlinedButton(onToggleFavorite, modifier = focus?.let { f ->
                        Modifier.focusRequester(f.favorite).detailDown { f.enterEpisodes() }
                    } ?: Modifier) {
                        Text(if (item.isFavorite) "已收藏" else "收藏")
                    }
                    TvOutlinedButton(
                        onTogglePlayed,
                        modifier = Modifier.detailDown { focus?.enterEpisodes?.invoke() }
                    ) {
                        Text(if (item.isPlayed) "已看" else "未看")
                    }
                }
            }

            // Refresh is disabled while loading, so a second refresh cannot start over a running
            // one.
            TvIconButton(
                onClick = onRefresh,
                enabled = !loading,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            ) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(item.name, color = HDSkyText, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    text = listOfNotNull(
                        item.year?.takeIf { it > 0 }?.toString(),
                        // 有单集且时长有效时使用单集时长，否则使用主条目时长。
                        (if (episode != null) episode.runtimeTicks?.takeIf { it > 0 } ?: item.runtimeTicks else item.runtimeTicks)?.takeIf { it > 0 }?.let { "${it / 600_000_000L} 分钟" },
                        if (isSeries) "剧集" else "电影"
                    ).joinToString(" · "),
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
                // The overview is capped at three lines and omitted when null or blank.
                if (!item.overview.isNullOrBlank()) Text(item.overview, color = HDSkyText.copy(alpha = .85f), fontSize = 12.sp, lineHeight = 17.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
