/*
 * Supplies and draws the rotating hero banner on the Emby home screen. rememberHeroArtwork
 * restores the saved session, builds an artwork store keyed by server and user, restores cached
 * artwork first, and only then refreshes it from extra libraries. rememberHeroIndex advances the
 * shown slide on a timer. heroScrollOffset turns list scrolling into a dp distance.
 * EmbyHeroBackground and EmbyHomeHero render the chosen artwork and read the blend lambda only
 * inside layer and draw blocks, so scroll-driven fading does not recompose them.
 */
package de.brasatra.hdsky.ui.screens

import android.animation.ValueAnimator
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.platform.LocalLifecycleOwner
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyHeroArtwork
import de.brasatra.hdsky.data.EmbyHeroArtworkStore
import de.brasatra.hdsky.data.EmbySessionStore
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.tvClickable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun rememberHeroArtwork(state: EmbyUiState): List<EmbyHeroArtwork> {
    val watchArtworkAllowed = LocalWatchArtworkAllowed.current
    val context = LocalContext.current.applicationContext
    // The session is re-read from shared preferences whenever the route, server input, user name
    // or login flag changes, so logging in or switching account picks up the new stored session.
    val session = remember(
        state.activeRouteId,
        state.serverUrlInput,
        state.userName,
        state.loggedIn,
    ) { EmbySessionStore(context.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE)).restoreSession() }
    // The scope combines the server URL without its trailing slash with the user id, e.g. "srv/"
    // and "u1" give "srv|u1". It is empty when no session is stored, and both effects treat a
    // blank scope as "nothing to load".
    val scope = session?.let { activeSession ->
        "${activeSession.serverUrl.trimEnd('/')}|${activeSession.userId}"
    }.orEmpty()
    val api = remember { EmbyApi() }
    // The store, the artwork and the restored flag are all keyed by scope, so a different account
    // starts with an empty list and must restore again before any refresh runs.
    val store = remember(scope) { EmbyHeroArtworkStore(context, scope) }
    var artwork by remember(scope) { mutableStateOf<List<EmbyHeroArtwork>>(emptyList()) }
    var restored by remember(scope) { mutableStateOf(false) }

    // restored is set even for a blank scope, which lets the refresh effect re-run and then stop
    // at its own blank-scope check.
    LaunchedEffect(store) {
        if (scope.isNotBlank()) artwork = store.restore()
        restored = true
    }
    LaunchedEffect(
        store,
        state.librarySections,
        state.librarySettings,
        state.loading,
        restored,
        watchArtworkAllowed,
    ) {
        // Refreshing waits for the restore so the cached list passed to store.refresh is the
        // restored one, not the initial empty list.
        if (!watchArtworkAllowed || !restored || scope.isBlank() || state.loading) return@LaunchedEffect
        // Only libraries that are not already shown as home sections qualify, and their names must
        // contain "纯净" plus at least one of the four listed words.
        val currentSectionLibraries = state.librarySections.map { it.library.id }.toSet()
        val okLibraries = state.librarySettings.map { it.library }.filter { library ->
            library.id !in currentSectionLibraries &&
                library.name.contains("纯净") &&
                listOf("国语剧", "欧美剧", "日韩剧", "动漫").any(library.name::contains)
        }
        // Libraries are fetched one after another. A missing session or a failed request just
        // drops that library, so one bad library does not stop the others.
        val fetched = okLibraries.mapNotNull { library ->
            val activeSession = session ?: return@mapNotNull null
            try {
                EmbyLibrarySection(library, api.libraryItems(activeSession, library.id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // heroCategories runs on the Default dispatcher, keeping that work off the composition
        // thread.
        val categories = withContext(Dispatchers.Default) {
            heroCategories(state, fetched)
        }
        // The previous artwork is handed to the store along with the new categories, and the
        // result replaces the displayed list.
        artwork = store.refresh(categories, artwork)
    }
    return artwork
}

@Composable
fun rememberHeroIndex(
    items: List<EmbyHeroArtwork>,
    atTop: Boolean,
    blocked: Boolean,
): MutableIntState {
    // The index is not keyed to items, so it survives list changes. The effect below resets it
    // when it falls out of range, e.g. index 4 with a new 3-item list becomes 0.
    val state = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The state starts from the current lifecycle state, and the observer recomputes it on every
    // event, so rotation pauses when the screen is not resumed.
    val isResumed = remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(items) {
        if (state.intValue >= items.size) state.intValue = 0
    }
    // The current index is one of the keys, so each automatic step, and any manual change made
    // through the returned state, restarts the 6-second wait. With 3 items at index 2, the next
    // step wraps to 0.
    LaunchedEffect(items, atTop, blocked, isResumed.value, state.intValue) {
        // Leaving early while scrolled down, blocked, paused or with fewer than two items means no
        // timer is pending. When a key changes, the effect is cancelled and restarted, which also
        // drops a pending delay.
        if (!atTop || blocked || !isResumed.value || items.size <= 1) return@LaunchedEffect
        delay(6000L)
        state.intValue = (state.intValue + 1) % items.size
    }
    return state
}

@Composable
fun heroScrollOffset(list: LazyListState): State<Float> {
    val density = LocalDensity.current
    // The result is derived state, so readers are only invalidated when the computed dp value
    // changes. Inside the first item, the pixel offset becomes a dp number, e.g. 90 px at density
    // 3 gives 30f.
    return remember(list, density) {
        derivedStateOf {
            // Once the first item has scrolled away the hero counts as fully scrolled out.
            if (list.firstVisibleItemIndex > 0) 10000f else with(density) {
                list.firstVisibleItemScrollOffset.toDp().value
            }
        }
    }
}

@Composable
fun EmbyHeroBackground(artwork: EmbyHeroArtwork?, blend: () -> Float) {
    // A null artwork draws nothing, not even the tone colour.
    val item = artwork ?: return
    // When system animator scale is off, the tween duration of 0 makes the tone jump straight to
    // the new colour.
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()
    val tone by animateColorAsState(
        Color(item.tone),
        animationSpec = tween(if (reduceMotion) 0 else 650),
        label = "hero-tone",
    )
    Box(Modifier.fillMaxSize().background(tone))
    // The alpha is read from blend() inside graphicsLayer, so a changing blend only redraws this
    // layer.
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = blend() },
    ) {
        // The frosted copy is cached per source bitmap, so the two scaling passes run only when
        // the picture changes.
        Image(
            rememberFrostedArtwork(item.image).asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.34f)))
    }
}

@Composable
fun EmbyHomeHero(
    items: List<EmbyHeroArtwork>,
    index: Int,
    blend: () -> Float,
    onIndex: (Int) -> Unit,
    onOpen: (EmbyMediaItem) -> Unit,
    maxHeroHeight: Dp = 510.dp,
) {
    // An index outside the list renders nothing.
    val artwork = items.getOrNull(index) ?: return
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The height is 48% of the width, clamped between 240 dp and the cap, and the cap itself
        // is kept within 240–510 dp. A width of 800 dp gives 384 dp, 1280 dp gives 614.4 dp and is
        // cut to 510 dp, and 400 dp gives 192 dp and is raised to 240 dp.
        val heroHeight = (maxWidth * 0.48f)
            .coerceIn(240.dp, maxHeroHeight.coerceIn(240.dp, 510.dp))
        Box(
            Modifier.fillMaxWidth().height(heroHeight).clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
        // Both the image and its gradients sit in this layer. Their content is drawn first, then
        // covered with black at blend() opacity, and the overlay is read at draw time.
        val rootLayer = Modifier.graphicsLayer {}.drawWithContent {
            drawContent()
            drawRect(Color.Black, alpha = blend())
        }
        Box(Modifier.fillMaxSize().then(rootLayer)) {
            if (reduceMotion) {
                Image(
                    artwork.image.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The crossfade is keyed on the index. getOrNull guards an outgoing slide whose
                // index no longer exists after the list shrank.
                AnimatedContent(
                    targetState = index,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "hero-slide",
                ) { slideIndex ->
                    items.getOrNull(slideIndex)?.let { slide ->
                        Image(
                            slide.image.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            // The vertical gradient darkens the top slightly and the bottom more, with a clear
            // band at 40%. The horizontal one darkens the left edge under the text column.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.2f), 0.4f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.48f)),
                )
            )
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.4f), Color.Transparent)),
                )
            )
        }
            // The text column is anchored bottom-left, uses 76% of the width, and stays 48 dp
            // above the indicator row.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth(0.76f).padding(start = 24.dp, bottom = 48.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("最近添加", color = HDSkyCyan, fontSize = 12.sp)
                // The series name is shown when present, otherwise the item's own name.
                Text(
                    artwork.item.seriesName.ifBlank { artwork.item.name },
                    color = HDSkyText,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (artwork.item.overview.isNotBlank()) {
                    Text(
                        artwork.item.overview,
                        color = HDSkyText.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The button opens the item of the current index, not of the slide still fading
                // out.
                TvButton(onClick = { onOpen(artwork.item) }) { Text("立即播放", color = HDSkyText) }
            }
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each item gets a 32 dp clickable, focusable box with a 1-based accessibility
                // label. Inside it, a 6 dp dot stretches to 18 dp and full opacity for the current
                // index.
                items.indices.forEach { indicatorIndex ->
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .semantics {
                                contentDescription = "轮播指示器 ${indicatorIndex + 1}"
                            }
                            .tvClickable { onIndex(indicatorIndex) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .width(if (indicatorIndex == index) 18.dp else 6.dp)
                                .height(6.dp)
                                .background(
                                    Color.White.copy(alpha = if (indicatorIndex == index) 1f else 0.4f),
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }
    }
}

/** A soft copy of the hero picture behind the page: scaled down and back up, which blurs it. */
@Composable
private fun rememberFrostedArtwork(image: android.graphics.Bitmap): android.graphics.Bitmap = remember(image) {
    // Each side shrinks by a factor of 24, but never below 1 pixel, e.g. 1920×1080 becomes 80×45.
    // Scaling back with filtering restores the size and leaves the softened picture.
    val small = android.graphics.Bitmap.createScaledBitmap(image, (image.width / 24).coerceAtLeast(1), (image.height / 24).coerceAtLeast(1), true)
    android.graphics.Bitmap.createScaledBitmap(small, image.width, image.height, true)
}
