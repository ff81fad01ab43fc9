/*
 * Speaks Zhajinhua game events through ZhajinhuaSpeech: one effect announces the player's own hand
 * once it has been seen, the other plays the newest cloud line. Both act only while the selected
 * game is ZHAJINHUA, and both keep saveable keys so the same hand or line is not spoken twice
 * across recompositions or restored state. The hand effect creates and closes its own speech
 * object unless one is passed in; the cloud-line effect uses the caller's.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot

@Composable
fun ZhajinhuaSpeechEffect(
    selectedGame: GameKind,
    snapshot: GameSnapshot?,
    speechOverride: ZhajinhuaSpeech? = null,
) {
    val context = LocalContext.current
    val speech = speechOverride ?: remember(context) { ZhajinhuaSpeech(context) }
    // Keyed on selectedGame, so switching games resets the key and the next seen hand is announced
    // again.
    val announcedKey = rememberSaveable(selectedGame) { mutableStateOf("") }

    DisposableEffect(speech) {
        onDispose {
            // Only the instance created here is closed; an override is owned by the caller.
            if (speechOverride == null) {
                speech.close()
            }
        }
    }

    LaunchedEffect(
        selectedGame,
        snapshot?.roundId,
        snapshot?.selfSeen,
        snapshot?.hand,
        snapshot?.handStatus,
    ) {
        if (selectedGame != GameKind.ZHAJINHUA) return@LaunchedEffect
        val current = snapshot ?: return@LaunchedEffect
        if (!current.selfSeen || current.hand.isBlank()) return@LaunchedEffect
        // A change in any part re-announces; in round 7, a new handStatus for the same hand yields
        // a different key and speaks again.
        val key = "${current.roundId}|${current.hand}|${current.handStatus}"
        if (key == announcedKey.value) return@LaunchedEffect
        announcedKey.value = key
        speech.announce(current.hand, current.handStatus)
    }
}

@Composable
fun CloudLineSpeechEffect(
    selectedGame: GameKind,
    snapshot: GameSnapshot?,
    speech: ZhajinhuaSpeech,
) {
    // Starting at 0 makes the first snapshot take the new-round branch unless its roundId is 0, so
    // a line already present is not spoken.
    val announcedRoundId = rememberSaveable { mutableStateOf(0L) }
    val announcedEventId = rememberSaveable { mutableStateOf("") }
    val latest = snapshot?.cloudLines?.lastOrNull()

    LaunchedEffect(selectedGame, snapshot?.roundId, latest?.id) {
        if (selectedGame != GameKind.ZHAJINHUA) return@LaunchedEffect
        val current = snapshot ?: return@LaunchedEffect

        // On a new round the latest line is only marked as seen, not spoken.
        if (announcedRoundId.value != current.roundId) {
            announcedRoundId.value = current.roundId
            announcedEventId.value = latest?.id ?: ""
            return@LaunchedEffect
        }

        val line = latest ?: return@LaunchedEffect
        if (line.id == announcedEventId.value) return@LaunchedEffect
        announcedEventId.value = line.id
        // Headline and line are joined with one space as the spoken text.
        speech.playCloudLine(line.audioKey, line.headline + " " + line.line)
    }
}
