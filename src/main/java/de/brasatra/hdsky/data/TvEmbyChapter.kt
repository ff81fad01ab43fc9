/*
 * Orders chapters by season, then episode, so (1, 10) comes before (2, 1).
 */
package de.brasatra.hdsky.data

data class TvEmbyChapter(val season: Int, val episode: Int) : Comparable<TvEmbyChapter> {
    override fun compareTo(other: TvEmbyChapter) = compareValuesBy(this, other, TvEmbyChapter::season, TvEmbyChapter::episode)
}
