/*
 * Merges resume rows and episode lists from several Emby accounts into deduplicated feeds.
 * sameWork decides whether two entries are one movie or series: by id within one account, then by
 * shared provider ids, then by title and year. resume keeps one card per work, holding other
 * sources as alternatives. updates and following group episodes per work and pick one episode to
 * show.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

object TvMultiEmbyFeeds {
    fun resume(rows: List<TvEmbyResume>): List<TvEmbyResumeCard> = rows
        .sortedByDescending { it.progress.lastPlayedAt.coerceAtLeast(0) }
        .filter { it.progress.positionMs >= 10_000 && (it.progress.durationMs <= 0 || it.progress.positionMs < it.progress.durationMs * 0.95) }
        .fold(mutableListOf<TvEmbyResumeCard>() to mutableSetOf<Any>()) { (cards, keys), row ->
            if (keys.add(row.source.key)) {
                // Rows with an already seen source key are skipped, so the most recently played
                // copy wins.
                val index = cards.indexOfFirst { sameWork(it.primary.source, row.source) }
                when {
                    // A new work opens a card only while fewer than 20 exist.
                    index == -1 && cards.size < 20 -> cards += TvEmbyResumeCard(row)
                    index != -1 -> {
                        val card = cards[index]
                        val primary = card.primary
                        // An episodic row joins the card only with the primary's chapter; other
                        // episodes are dropped.
                        if (!row.source.episodic || row.source.chapter != null && row.source.chapter == primary.source.chapter) {
                            val primaryProgress = primary.progress
                            val sameAccount = row.source.origin.accountId == primary.source.origin.accountId
                            // Durations within 30 s count as the same file, e.g. 2,700,000 and
                            // 2,720,000 ms.
                            val sameFile = row.progress.durationMs > 0 && primaryProgress.durationMs > 0 && abs(row.progress.durationMs - primaryProgress.durationMs) < 30_000
                            // A further-along row from the same account becomes primary, pushing
                            // the old primary to the front of the alternatives.
                            if (sameAccount && sameFile && row.progress.positionMs > primaryProgress.positionMs) {
                                cards[index] = TvEmbyResumeCard(row, listOf(primary) + card.alternatives)
                            } else {
                                cards[index] = card.copy(alternatives = card.alternatives + row)
                            }
                        }
                    }
                }
            }
            cards to keys
        }.first

    fun updates(recent: List<TvEmbyEpisode>) = grouped(recent, false)

    /**
     * Keeps unplayed, timestamped episodes with a chapter, then shows the earliest chapter per
     * work.
     */
    fun following(recent: List<TvEmbyEpisode>, watched: List<TvEmbyEpisode>, favorites: List<TvEmbyWork>): List<TvEmbyUpdate> = recent.filter { episode ->
        val chapter = episode.source.chapter ?: return@filter false
        if (episode.source.item.isPlayed || episode.timestamp <= 0) return@filter false
        val history = watched.filter { sameWork(episode.source, it.source) }
        // With no watched history for the work, only favorites qualify.
        if (history.isEmpty()) return@filter favorites.any { sameWork(episode.source, it) }
        // Otherwise the episode must be newer than, and chapter-after, every watched entry, and
        // each entry needs a chapter and timestamp.
        history.all { previous -> previous.source.chapter != null && previous.timestamp > 0 && episode.timestamp > previous.timestamp && chapter > previous.source.chapter!! }
    }.let { grouped(it, true) }

    /**
     * Groups are filled newest first; at most 10 works get a group, but later episodes still join
     * existing groups.
     */
    private fun grouped(rows: List<TvEmbyEpisode>, earliest: Boolean): List<TvEmbyUpdate> {
        val groups = mutableListOf<MutableList<TvEmbyEpisode>>()
        rows.sortedByDescending { it.timestamp }.forEach { episode ->
            if (episode.timestamp <= 0 || episode.source.chapter == null) return@forEach
            val group = groups.firstOrNull { sameWork(it.first().source, episode.source) }
            if (group != null) group += episode else if (groups.size < 10) groups += mutableListOf(episode)
        }
        return groups.map { group ->
            val shown = group.reduce { best, item ->
                val better = if (earliest) item.source.chapter!! < best.source.chapter!! else item.source.chapter!! > best.source.chapter!!
                if (better) item else best
            }
            // For chapters 3, 3 and 4 from two accounts, both counts are 2.
            TvEmbyUpdate(shown, group.map { it.source.origin.accountId }.distinct().size, group.map { it.source.chapter }.distinct().size)
        }
    }

    fun sameWork(a: TvEmbyWork, b: TvEmbyWork): Boolean {
        val aSeries = a.episodic || a.item.type.equals("Series", true)
        val bSeries = b.episodic || b.item.type.equals("Series", true)
        // A series never matches a non-series, and non-series items must share their type.
        if (aSeries != bSeries) return false
        if (!aSeries && !a.item.type.equals(b.item.type, true)) return false
        // In one account, episodes compare by seriesId and others by id; a blank id falls through.
        if (a.origin.accountId == b.origin.accountId) {
            val left = if (a.episodic) a.item.seriesId else a.item.id
            val right = if (b.episodic) b.item.seriesId else b.item.id
            if (left.isNotBlank() && left == right) return true
        }
        val aMeta = a.series ?: a.item.takeIf { !a.episodic }
        val bMeta = b.series ?: b.item.takeIf { !b.episodic }
        val aProviders = providerIds(aMeta)
        val bProviders = providerIds(bMeta)
        val common = aProviders.keys intersect bProviders.keys
        // Every shared provider must agree, so an equal tmdb but different imdb fails; without
        // overlap, the normalized title and a positive year must both match.
        return if (common.isNotEmpty()) common.all { aProviders[it] == bProviders[it] } else {
            val aTitle = normalized(aMeta?.name ?: a.item.seriesName)
            val bTitle = normalized(bMeta?.name ?: b.item.seriesName)
            val aYear = aMeta?.year ?: a.item.year
            val bYear = bMeta?.year ?: b.item.year
            aTitle.isNotEmpty() && aTitle == bTitle && aYear > 0 && aYear == bYear
        }
    }

    /**
     * Keys are lowercased so case differences still match; blank values never count as shared.
     */
    private fun providerIds(item: EmbyMediaItem?) = item?.providerIds.orEmpty()
        .mapKeys { it.key.lowercase(Locale.ROOT) }
        .filterValues { it.isNotBlank() }
    private fun normalized(value: String) = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).lowercase(Locale.ROOT)
}
