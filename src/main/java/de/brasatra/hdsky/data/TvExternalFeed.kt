/*
 * Bundles one external account's resume list, favorites, recent and watched episodes, and library
 * shelves.
 */
package de.brasatra.hdsky.data

data class TvExternalFeed(
    val account: TvExternalAccount,
    val resume: List<TvEmbyResume>,
    val favorites: List<TvEmbyWork>,
    val recent: List<TvEmbyEpisode>,
    val watched: List<TvEmbyEpisode>,
    val shelves: List<TvExternalShelf>,
)
