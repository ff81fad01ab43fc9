/*
 * Draws a compact music now-playing bar from an EmbyMusicPlaybackState, together with the cover
 * thumbnail it uses. The bar holds no playback logic of its own. It reads the current item,
 * loading flag, playing flag and error message from the state, and every tap is passed to a
 * callback from the caller. MusicCover draws either a placeholder or a remote image, and the bar
 * calls it for its 52dp thumbnail.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkySurfaceDeep
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.tvClickable

@Composable fun MusicNowPlayingBar(
    state: EmbyMusicPlaybackState,
    onTogglePlayback: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenItem: () -> Unit
) {
    // A null item means nothing is loaded yet. That single check turns off opening the item,
    // skipping back and forward, and toggling playback.
    val item = state.currentItem
    // The whole surface opens the current item when clicked, but only while an item exists, so
    // tapping the empty bar does nothing.
    Surface(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .tvClickable(enabled = item != null, onClick = onOpenItem),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (item != null) MusicCover(item, Modifier.size(52.dp)) else Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(52.dp), tint = HDSkyCyan)
            // weight(1f) gives the text column all width left after the cover and four buttons, so
            // long titles are cut with an ellipsis instead of pushing the buttons off screen.
            Column(modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)) {
                Text(item?.name ?: "正在连接 Media3 音频服务", color = HDSkyText, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is chosen in priority order: error message first, then buffering
                // text while loading, then album artist, then blank if that is null. For example,
                // isLoading true with an error set still shows the error, in the reddish colour.
                Text(state.errorMessage ?: if (state.isLoading) "缓冲中…" else item?.albumArtist.orEmpty(), color = if (state.errorMessage == null) HDSkyMuted else Color(0xFFFF9A9A), maxLines = 1, fontSize = 11.sp, overflow = TextOverflow.Ellipsis)
            }
            TvIconButton(onClick = onSkipPrevious, enabled = item != null) { Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = HDSkyCyan) }
            // Play/pause is also disabled while loading, so it can't be toggled mid-buffer. The
            // icon and its description follow isPlaying.
            TvIconButton(onClick = onTogglePlayback, enabled = item != null && !state.isLoading) {
                Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (state.isPlaying) "暂停" else "播放", tint = HDSkyCyan)
            }
            TvIconButton(onClick = onSkipNext, enabled = item != null) { Icon(Icons.Filled.SkipNext, contentDescription = "下一首", tint = HDSkyCyan) }
            // The queue button has no enabled condition, so the queue can be opened even with no
            // current item.
            TvIconButton(onClick = onOpenQueue) { Icon(Icons.Filled.QueueMusic, contentDescription = "播放列表", tint = HDSkyCyan) }
        }
    }
}

@Composable fun MusicCover(item: EmbyMediaItem, modifier: Modifier) {
    // A blank posterUrl, empty or whitespace only, skips the image load and shows the note
    // placeholder with the same 15dp clip.
    if (item.posterUrl.isBlank()) {
        Box(modifier = modifier.clip(RoundedCornerShape(15.dp)).background(HDSkySurfaceDeep), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(38.dp), tint = HDSkyCyan)
        }
    } else {
        val context = LocalContext.current
        // The loader is remembered per context, so it is fetched once instead of on every
        // recomposition.
        val imageLoader = remember(context) { HDSkyImageCache.loader(context) }
        // Crop fills the caller's size, and the clip matches the placeholder's corners.
        AsyncImage(
            model = item.posterUrl,
            contentDescription = item.name,
            imageLoader = imageLoader,
            modifier = modifier.clip(RoundedCornerShape(15.dp)),
            contentScale = ContentScale.Crop
        )
    }
}
