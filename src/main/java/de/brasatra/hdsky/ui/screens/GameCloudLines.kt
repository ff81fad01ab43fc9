/*
 * Draws the table's cloud-line area in Compose: a header, a grid of emote buttons three to a row,
 * and cards for the latest cloud lines. GameCloudLinePanel reads everything from one GameSnapshot,
 * and an emote tap calls onSend with the emote's key and the snapshot's roundId.
 * EmoteDialogContent puts that panel in a height-capped scrolling column and disables it while the
 * portal state is busy. CloudLineCard formats each line, and sourceIcon turns the sender's source
 * into a leading marker.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.CloudLine
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvOutlinedButton

@Composable
fun GameCloudLinePanel(
    game: GameSnapshot,
    enabled: Boolean,
    onSend: (String, Long?) -> Unit
) {
    // With neither emotes nor lines the panel emits nothing at all, not even the header, so the
    // dialog is left with only its padding.
    if (game.emotes.isEmpty() && game.cloudLines.isEmpty()) return

    Column(
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("云端台词", color = HDSkyCyan, fontWeight = FontWeight.Bold)
            Text("网页、APP、TG 同桌同步", color = HDSkyMuted, fontSize = 11.sp)
        }

        if (game.emotes.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                // chunked(3) splits the emotes into rows of at most three; seven emotes give rows
                // of 3, 3 and 1, and the last row gets two spacers below.
                game.emotes.chunked(3).forEach { rowEmotes ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        rowEmotes.forEach { emote ->
                            TvOutlinedButton(
                                onClick = { onSend(emote.key, game.roundId) },
                                modifier = Modifier.weight(1f),
                                enabled = enabled,
                            ) {
                                // maxLines = 1 keeps every button one line tall however long the
                                // label is.
                                Text("${emote.icon} ${emote.label}", color = HDSkyText, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                        // Fill short rows so every button keeps the same width.
                        repeat(3 - rowEmotes.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        // Only the last five lines are shown, in reverse list order: for lines A to G the cards
        // read G, F, E, D, C from the top.
        game.cloudLines.takeLast(5).asReversed().forEach { line ->
            CloudLineCard(line)
        }
    }
}

/**
 * The table's emote dialog: the cloud-line panel, scrolling when its lines outgrow the dialog. An emote goes out
 * with the snapshot's round; the dialog stays open, so the new line shows in it.
 */
@Composable
internal fun EmoteDialogContent(
    game: GameSnapshot,
    state: PortalUiState,
    onEmote: (String, Long) -> Unit,
) {
    // heightIn caps the dialog at 460dp, and verticalScroll lets a taller panel scroll inside that
    // cap. The padding comes after the scroll modifier, so it scrolls along with the content.
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // Buttons are disabled while state.busy is set. A null round id from the panel is replaced
        // with the snapshot's round before onEmote, which takes a non-null Long.
        GameCloudLinePanel(game, enabled = !state.busy) { key, roundId -> onEmote(key, roundId ?: game.roundId) }
    }
}

@Composable
private fun CloudLineCard(line: CloudLine) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyBackground.copy(alpha = 0.28f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.68f)),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text("${line.icon} ${line.headline}", modifier = Modifier.fillMaxWidth(), color = HDSkyGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The line text is wrapped in typographic quotes.
            Text("“${line.line}”", modifier = Modifier.fillMaxWidth(), color = HDSkyText, fontSize = 13.sp)
            // The footer joins the source marker, the sender name and the label, with a middle dot
            // before the label.
            Text("${sourceIcon(line.senderSource)} ${line.senderName} · ${line.label}", modifier = Modifier.fillMaxWidth(), color = HDSkyMuted, fontSize = 11.sp)
        }
    }
}

/**
 * lowercase() makes the match case-insensitive, so "APP" and "app" both map to the phone marker.
 * Any other source gives an empty string, which leaves a leading space before the sender name.
 */
private fun sourceIcon(source: String): String = when (source.lowercase()) {
    "app" -> "📱"
    "web" -> "🌐"
    else -> ""
}
