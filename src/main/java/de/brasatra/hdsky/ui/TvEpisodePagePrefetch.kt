/*
 * Loads the next 30-episode page of the current season in the background while an episode plays,
 * so the loaded list stays ahead of playback. Playback events come in through event(), which gates
 * on foreground state, the active session, idle interaction and a retry backoff. A fetched page is
 * merged into both the detail and playback season lists through the update callback. At most one
 * load runs at a time, held in job.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridRepository
import de.brasatra.hdsky.data.TvInteractionBudget
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvEpisodePagePrefetch(
  private val scope: CoroutineScope,
  private val repository: () -> TvHybridRepository,
  private val owner: () -> EmbySession?,
  private val state: () -> EmbyUiState,
  private val update: ((EmbyUiState) -> EmbyUiState) -> Unit
) {
  /**
   * The single in-flight page load. Pause, stop, seek, a session change or going to the background
   * cancels it.
   */
  private var job: Job? = null
  /**
   * Last reported playback position in ms. It is updated on every accepted event, even one that
   * then returns early.
   */
  private var position = 0L
  /**
   * Wall-clock ms before which no new load starts; it is set 60 s ahead after a failed load.
   */
  private var retryAfter = 0L
  private var foreground = true
  private var source = ""

  /**
   * Going to the background cancels the load, but returning to the foreground does not restart it;
   * the next qualifying event does.
   */
  fun foreground(value: Boolean) {
    foreground = value
    if (!value) job?.cancel()
  }

  fun event(event: EmbyPlaybackEvent) {
    if (!foreground || event.source.playSessionId != state().playbackSource?.playSessionId) return
    // A new play session resets the position and backoff, so the first event of that session never
    // counts as advanced.
    if (source != event.source.playSessionId) {
      job?.cancel()
      source = event.source.playSessionId
      position = event.positionMs
      retryAfter = 0
    }
    // Playback must move more than 500 ms past the last event. For example, 10000 then 10400 is
    // not advanced, but 10000 then 10600 is.
    val advanced = event.positionMs > position + 500
    position = event.positionMs
    if (event.isPaused || event.name == EmbyPlaybackEventName.STOP || event.name == EmbyPlaybackEventName.SEEK) {
      job?.cancel()
      return
    }
    if (!advanced || event.name != EmbyPlaybackEventName.TIME_UPDATE || job?.isActive == true ||
      System.currentTimeMillis() < retryAfter || !TvInteractionBudget.isIdle()
    ) return
    val current = state()
    val episode = event.item
    if (!episode.type.equals("Episode", true) || episode.directoryKind == "movie" || episode.catalogWorkKey.isBlank()) return
    val season = current.playbackSeasons.firstOrNull { it.indexNumber == episode.parentIndexNumber } ?: return
    // Highest loaded episode index minus the playing one. For example, loaded up to 30 and playing
    // 28 gives 2; with pageIndex 0 and episodeCount 45 > 30, page 1 is requested.
    val remaining = season.episodes.maxOfOrNull { it.indexNumber }?.let { it - episode.indexNumber } ?: return
    // Load the next page only when playback is near the last loaded episode and more pages exist.
    if (remaining > 3 || season.episodeCount <= (season.pageIndex + 1) * 30) return
    // The series is the detail item, or any library item, that shares the episode's work key and
    // is not itself an episode.
    val series = (listOfNotNull(current.detailItem) + current.librarySections.flatMap { it.items })
      .firstOrNull { it.catalogWorkKey == episode.catalogWorkKey && !it.type.equals("Episode", true) } ?: return
    val user = owner() ?: return
    val playId = event.source.playSessionId
    job = scope.launch {
      try {
        val details = repository().details(user, series.id, season.indexNumber, season.pageIndex + 1) ?: return@launch
        // Discards the page if the user or play session changed while it loaded.
        if (owner() != user || playId != state().playbackSource?.playSessionId) return@launch
        val loaded = details.seasons.firstOrNull { it.indexNumber == season.indexNumber } ?: return@launch
        fun merge(seasons: List<EmbySeason>) = seasons.map {
          // The loaded season replaces the matching one, keeping its new pageIndex, and its
          // episodes are appended with duplicate ids dropped.
          if (it.id == season.id) loaded.copy(episodes = (it.episodes + loaded.episodes).distinctBy { item -> item.id }) else it
        }
        update { it.copy(detailSeasons = merge(it.detailSeasons), playbackSeasons = merge(it.playbackSeasons)) }
      } catch (error: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of triggering the backoff.
        throw error
      } catch (error: Exception) {
        retryAfter = System.currentTimeMillis() + 60_000
      }
    }
  }
}
