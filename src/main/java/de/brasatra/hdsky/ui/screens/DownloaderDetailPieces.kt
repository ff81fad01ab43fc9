package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Stacks a muted 11sp label over a bold 12sp value, 2dp apart.
 */
@Composable
internal fun TaskMetric(
    label: String,
    value: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = label, color = HDSkyMuted, fontSize = 11.sp)
        Text(text = value, color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Passes the raw speed to formatDownloadRate, which does the unit formatting.
 */
@Composable
internal fun DetailSpeedLine(
    icon: ImageVector,
    speed: Long,
    color: Color
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // announce only the formatted rate beside it.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
        Text(
            text = formatDownloadRate(speed),
            color = HDSkyText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Sets the selected names: replaces the whole set instead of editing it in place. Compose observes the write to
 * state.value, so callers pass a new set to change the selection.
 */
internal fun setSelectedNames(
    state: androidx.compose.runtime.MutableState<Set<String>>,
    set: Set<String>
) {
    state.value = set
}

/**
 * Works like setSelectedNames for an ordered list, which is swapped as one value.
 */
private fun updateStringList(
    state: androidx.compose.runtime.MutableState<List<String>>,
    list: List<String>
) {
    state.value = list
}

private fun updateEditKind(
    state: androidx.compose.runtime.MutableState<DownloaderTaskEditKind>,
    kind: DownloaderTaskEditKind
) {
    state.value = kind
}
