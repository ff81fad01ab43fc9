/*
 * One resume entry to show, with optional alternative entries beside it.
 */
package de.brasatra.hdsky.data

data class TvEmbyResumeCard(
    val primary: TvEmbyResume,
    val alternatives: List<TvEmbyResume> = emptyList(),
)
