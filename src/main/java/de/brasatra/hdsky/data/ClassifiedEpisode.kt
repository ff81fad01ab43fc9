/*
 * Episode reference whose key uses only the title, so all episodes of a series share it.
 */
package de.brasatra.hdsky.data

data class ClassifiedEpisode(val title: String, val season: Int, val episode: Int) {
    val key: String get() = "series:${normalizedMediaTitle(cleanMediaSeriesTitle(title))}"
}
