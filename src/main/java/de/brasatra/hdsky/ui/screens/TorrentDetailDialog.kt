/*
 * Shows a site torrent's details in a TV dialog: a bounded, rounded panel wraps a scrolling column
 * with the title, subtitle, poster, one-line labelled pills, extra fields and description, and
 * ends with close and push buttons. The poster tries the candidate URLs from HDSkyPosterImages one
 * at a time and moves to the next one on each load error. After the last candidate fails, it shows
 * a retry panel that starts over from the first candidate. The dialog owns no torrent state; it
 * only forwards the dismiss and push callbacks it is given.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.data.HDSkyPosterImages
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun TorrentDetailDialog(
    detail: SiteTorrentDetail,
    onDismiss: () -> Unit,
    onPush: () -> Unit
) {
    // The height is capped at 720dp so long field lists scroll inside the content column instead
    // of growing past the screen. onDismiss serves both the dialog's own dismissal and the close
    // button, so both end the same way.
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            TorrentDetailContent(
                detail = detail,
                onDismiss = onDismiss,
                onPush = onPush
            )
        }
    }
}

/**
 * The torrent's poster, its figures as pills, the site's labelled fields, subtitle and
 * description, and the push button.
 */
@Composable
private fun TorrentDetailContent(detail: SiteTorrentDetail, onDismiss: () -> Unit, onPush: () -> Unit) {
    val torrent = detail.torrent
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(torrent.title, color = HDSkyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Prefers the detail page's subtitle and falls back to the listing's subtitle when it is
        // blank. If both are blank, no Text is emitted at all.
        detail.subtitle.ifBlank { torrent.subtitle }.takeIf { it.isNotBlank() }?.let {
            Text(it, color = HDSkyMuted, fontSize = 12.sp)
        }
        // The poster area, including its fixed 260dp box, is left out entirely when the torrent
        // has no poster URL.
        if (torrent.posterUrl.isNotBlank()) DetailPoster(torrent.posterUrl, torrent.title)
        // Category and size are always shown, even when empty, while the published time and
        // promotion below are skipped when blank.
        DetailPill("分类", torrent.category)
        DetailPill("大小", torrent.size)
        // The three counts share one pill, joined by slashes; for example 12 seeders, 3 leechers
        // and 40 completed read "12 / 3 / 40".
        DetailPill("做种 / 下载 / 完成", "${torrent.seeders} / ${torrent.leechers} / ${torrent.completed}")
        if (torrent.published.isNotBlank()) DetailPill("发布时间", torrent.published)
        if (torrent.promotion.isNotBlank()) DetailPill("促销", torrent.promotion)
        // Site-specific label/value pairs follow the fixed pills, in the order they appear in
        // detail.fields.
        detail.fields.forEach { DetailPill(it.label, it.value) }
        if (detail.description.isNotBlank()) {
            Text(detail.description, color = HDSkyText, fontSize = 12.sp)
        }
        // Alignment.End pushes both buttons to the right edge with 10dp between them; close comes
        // first and push is last.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            TvTextButton(onClick = onDismiss) { Text("关闭") }
            TvButton(onClick = onPush) { Text("推送到下载器") }
        }
    }
}

@Composable
private fun DetailPoster(url: String, contentDescription: String) {
    // The candidate list and all three state values below are keyed on url, so a different poster
    // starts again at candidate 0 and not failed.
    val candidates = remember(url) { HDSkyPosterImages.candidates(url) }
    var candidateIndex by remember(url) { mutableStateOf(0) }
    var permanentlyFailed by remember(url) { mutableStateOf(false) }
    // This counter exists only to change the key around AsyncImage, which forces a fresh request
    // even when candidateIndex is unchanged.
    var retryKey by remember(url) { mutableStateOf(0) }
    val shape = RoundedCornerShape(14.dp)
    val context = LocalContext.current

    Box(
        modifier = Modifier.fillMaxWidth().height(260.dp),
        contentAlignment = Alignment.Center
    ) {
        if (!permanentlyFailed) {
            // Restart the image request whenever the retry counter or the candidate changes
            key(retryKey, candidateIndex) {
                AsyncImage(
                    model = HDSkyPosterImages.request(
                        context = context,
                        originalUrl = url,
                        candidateUrl = candidates[candidateIndex]
                    ),
                    imageLoader = HDSkyPosterImages.imageLoader(context),
                    contentDescription = contentDescription,
                    contentScale = ContentScale.Fit,
                    onError = {
                        if (candidateIndex < candidates.lastIndex) {
                            // Bumping the index changes the enclosing key, so the next candidate gets
                            // a fresh request. With 3 candidates, errors walk index 0 → 1 → 2.
                            candidateIndex++
                        } else {
                            // Once the last candidate has failed, the image is swapped for the
                            // failure panel with its retry button.
                            permanentlyFailed = true
                        }
                    },
                    modifier = Modifier
                        .width(190.dp)
                        .height(260.dp)
                        .clip(shape)
                )
            }
        } else {
            Surface(
                modifier = Modifier.width(190.dp).height(260.dp),
                shape = shape,
                color = HDSkyPanel.copy(alpha = 0.7f),
                border = BorderStroke(1.dp, HDSkyLine)
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("海报加载失败", color = HDSkyMuted, fontSize = 12.sp)
                    // Retry clears the failure, goes back to the first candidate and bumps
                    // retryKey. With a single candidate, candidateIndex is already 0, so only the
                    // retryKey bump changes the key and starts a new request.
                    TvIconButton(
                        onClick = {
                            permanentlyFailed = false
                            candidateIndex = 0
                            retryKey++
                        },
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = "重新加载海报")
                    }
                }
            }
        }
    }
}

/**
 * Renders "label：value" on one full-width, cyan-tinted line and cuts long values with an ellipsis
 * instead of wrapping.
 */
@Composable
private fun DetailPill(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = HDSkyCyan.copy(alpha = 0.12f)) {
        Text(
            text = "$label：$value",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 6.dp),
            color = HDSkyCyan,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
