/*
 * Plays an item from another Emby account inside the app. The effect keyed on play prepares a
 * playback source, adds a disc-index lookup when the item needs it, and requires the prepared URL
 * to share the account server's HTTPS origin. Variants from other origins are dropped, and the
 * kept ones are prefixed with the account label. The native ISO state then decides between a
 * loading screen, the player, and a spinner or error with a back button. During playback, progress
 * reports are sent one after another on reportScope, and a variant switch restarts from the
 * current position.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.data.EmbyDiscIndexClient
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.model.requiresDiscIndex
import de.brasatra.hdsky.ui.tv.TvButton
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

@Composable
internal fun TvExternalPlayer(
    play: TvExternalPlay,
    reportScope: CoroutineScope,
    onClose: () -> Unit
) {
    // The client is remembered once and not keyed on play. A 3xx response is returned as is rather
    // than followed, and each call is limited to 20 seconds.
    val api = remember {
        EmbyPlaybackApi(
            OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        )
    }
    val discIndex = remember { EmbyDiscIndexClient() }
    // These values are keyed on play, so a new play resets the source, error, position and report
    // chain. Preferences are not keyed and carry over between plays.
    var source by remember(play) { mutableStateOf<EmbyPlaybackSource?>(null) }
    var failure by remember(play) { mutableStateOf<String?>(null) }
    var position by remember(play) { mutableLongStateOf(play.position) }
    // resume is the start position handed to the player. It changes only on a variant switch,
    // while position follows playback continuously.
    var resume by remember(play) { mutableLongStateOf(play.position) }
    var reportJob by remember(play) { mutableStateOf<Job?>(null) }
    var preferences by remember { mutableStateOf(EmbyPlayerPreferences()) }
    var contentPreference by remember { mutableStateOf(EmbyContentPlaybackPreference()) }
    val session = play.account.session

    LaunchedEffect(play) {
        try {
            val prepared = api.prepare(session, play.item).let {
                // A disc plays the main title that the disc-index server finds, as on the signed-in server.
                if (requiresDiscIndex(play.item, it)) it.copy(discIndex = discIndex.lookup(session, play.item, it)) else it
            }
            // A prepared URL outside the server's origin makes require throw, and the generic
            // catch below turns that into the failure message.
            require(sameExternalOrigin(session.serverUrl, prepared.url))
            source = prepared.copy(
                variants = prepared.variants
                    .filter { sameExternalOrigin(session.serverUrl, it.url) }
                    .map { it.copy(name = "${play.account.origin.label} · ${it.name}") }
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failure = "无法从 ${play.account.origin.label} 准备播放"
        }
    }

    // A disc image is prepared for the native player first, as EmbyPlaybackHost does.
    val current = source
    val iso = rememberNativeIsoState(current, 0)
    // While the ISO state is still loading for a ready source, the loading screen shows and back
    // closes the player.
    if (iso.loading && current != null && failure == null) {
        BackHandler(onBack = onClose)
        NativeIsoLoading(play.item.name, onClose, current.url)
    } else if (current != null && failure == null && iso.error == null) {
        // The ISO state's source replaces the prepared one when it is present.
        EmbyHdrTestPlayer(
            item = play.item,
            source = iso.source ?: current,
            startPositionMs = resume,
            seasons = emptyList(),
            preferences = preferences,
            contentPreference = contentPreference,
            false,
            0,
            null,
            onNext = {},
            onPlayingChanged = {},
            onSessionState = {},
            onProgress = { event ->
                if (event.name != EmbyPlaybackEventName.FIRST_FRAME) {
                    // Reports are chained so they reach the server in order.
                    val previous = reportJob
                    // Each report joins the previous job before sending, so if event A is still in
                    // flight, event B waits for it. A failed report does not break the chain,
                    // because its exception is swallowed.
                    reportJob = reportScope.launch {
                        previous?.join()
                        try {
                            api.report(session, event)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            // Report failures are ignored.
                        }
                    }
                }
            },
            onPositionChanged = { position = it },
            onFailure = { failure = "播放失败 · ${play.account.origin.label}" },
            onPreferencesChanged = { preferences = it },
            onPlayerItemChanged = {},
            onVariantRequested = { variant ->
                if (sameExternalOrigin(session.serverUrl, variant.url)) {
                    // Copying position into resume before swapping the source makes the new
                    // variant start where the old one was.
                    resume = position
                    source = current.copy(
                        url = variant.url,
                        mediaSourceId = variant.mediaSourceId,
                        liveStreamId = variant.liveStreamId,
                        method = variant.method,
                        container = variant.container,
                        sourceBitrate = variant.sourceBitrate,
                        streams = variant.streams,
                        selectedVariantName = variant.name,
                        originUrl = variant.url
                    )
                }
            },
            onContentPreferenceChanged = { contentPreference = it },
            onClaimSilverDrop = { },
            onRefreshSilverDrop = { EmbySilverDropClaimResult() },
            onClose = onClose
        )
    } else {
        // This branch covers both preparing (spinner) and failure (message); back closes in either
        // case.
        BackHandler(enabled = true, onBack = onClose)
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A preparation or playback failure is shown in preference to the ISO error.
                if (failure == null && iso.error == null) CircularProgressIndicator() else Text(failure ?: iso.error.orEmpty())
                TvButton(onClose, content = backLabel)
            }
        }
    }
}

// Accepts only HTTPS URLs on the same host and port without embedded credentials.
private fun sameExternalOrigin(base: String, target: String): Boolean {
    // A URL that fails to parse gives false. The base must itself be HTTPS, so a server reached
    // over plain HTTP rejects every target.
    val expected = base.toHttpUrlOrNull() ?: return false
    val actual = target.toHttpUrlOrNull() ?: return false
    return expected.scheme == "https" && actual.scheme == "https" &&
        expected.host == actual.host && actual.port == expected.port &&
        actual.username.isEmpty() && actual.password.isEmpty()
}

/**
 * The RowScope text label "返回" for the back button on the spinner and error screen.
 */
private val backLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
}
