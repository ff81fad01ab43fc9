/*
 * Holds fixed pieces of the music details UI as top-level composable lambdas. Each one is built
 * once when the file is first loaded, so a call site that passes one as a content slot reuses the
 * same instance on every recomposition. Lambdas with a `RowScope` receiver can only be invoked
 * inside a row scope, which is what lets them use `Modifier.weight`. The one with a
 * `LazyItemScope` receiver fits lazy list item content. The rest take no receiver. All colours
 * come from the shared HDSky palette, apart from the translucent white card backgrounds.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyBorder
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPrimary
import de.brasatra.hdsky.ui.HDSkyText

internal val EmbyMusicDetailsScreen1 = @Composable { }

internal val EmbyMusicDetailsScreen2 = @Composable { }

/**
 * The icon has no content description because the adjacent "播放" (play) text already labels it.
 * Both are tinted with the background colour, so they only show up on a container of a different
 * colour.
 */
internal val MusicDetailsPlayButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.PlayArrow,
        contentDescription = null,
        tint = HDSkyBackground,
    )
    Text("播放", color = HDSkyBackground)
}

/**
 * This is a lone icon with no text beside it, so its content description, "加入队列" (add to queue),
 * is the only label that accessibility services can read.
 */
internal val MusicDetailsEnqueueIcon = @Composable {
    Icon(
        Icons.Filled.QueueMusic,
        contentDescription = "加入队列",
        tint = HDSkyText,
    )
}

/**
 * It fills the width and centres its text, so the message saying the album returned no songs sits
 * in the middle of the list area. The 20 dp of vertical padding keeps it apart from the rows above
 * and below.
 */
internal val MusicDetailsNoTracksText = @Composable {
    Text(
        "当前专辑没有歌曲返回。",
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        color = HDSkyMuted,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * `weight(1f)` needs the `RowScope` receiver. It makes the divider take whatever width the row's
 * other children leave over.
 */
internal val EmbyMusicDetailsScreen6: @Composable RowScope.() -> Unit = {
    HorizontalDivider(Modifier.weight(1f), color = HDSkyBorder)
}

internal val MusicDetailsMoreLabel: @Composable RowScope.() -> Unit = {
    Text(
        "更多",
        modifier = Modifier.padding(top = 4.dp),
        color = HDSkyMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * The `LazyItemScope` receiver lets this be passed directly as the content of a lazy list item.
 * There it draws a full-width border-coloured rule.
 */
internal val MusicDetailsListDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(color = HDSkyBorder)
}

internal val EmbyMusicDetailsScreen9: @Composable RowScope.() -> Unit = {
    HorizontalDivider(Modifier.weight(1f), color = HDSkyBorder)
}

/**
 * The loading message sits inside a full-width card with 20 dp rounded corners on white at 82%
 * opacity. The body uses nothing from the `RowScope` receiver.
 */
internal val MusicDetailsLoadingCard: @Composable RowScope.() -> Unit = {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.82f)),
    ) {
        Text(
            "正在载入音乐库...",
            Modifier.padding(20.dp),
            color = HDSkyMuted,
            fontWeight = FontWeight.Bold,
        )
    }
}

internal val MusicDetailsDivider = @Composable {
    HorizontalDivider(color = HDSkyBorder)
}

internal val EmbyMusicDetailsScreen12 = @Composable {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFB42318))) {
    }
}

/**
 * The card shows a muted note that the song currently has no playable address. It uses the same 18
 * dp shape, translucent white background and 1 dp border as the metadata card below.
 */
internal val MusicDetailsNoPlayableUrlCard = @Composable {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.82f)),
        border = BorderStroke(1.dp, HDSkyBorder),
    ) {
        Text(
            "这首歌暂时没有可播放地址。",
            Modifier.padding(18.dp),
            color = HDSkyMuted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}

internal val MusicDetailsMetadataCard = @Composable {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.82f)),
        border = BorderStroke(1.dp, HDSkyBorder),
    ) {
        // `spacedBy(8.dp)` only adds space between children, so the single heading ("音乐元数据", music
        // metadata) gets no extra gap.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("音乐元数据", color = HDSkyPrimary, fontWeight = FontWeight.ExtraBold)
        }
    }
}
