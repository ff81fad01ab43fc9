/*
 * Holds one focus requester per detail-screen target, plus an enterEpisodes callback that does
 * nothing until it is assigned.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal class TvDetailFocus {
    val top = FocusRequester()
    val play = FocusRequester()
    val favorite = FocusRequester()
    val season = FocusRequester()
    val episode = FocusRequester()
    var enterEpisodes: () -> Unit = {}
}
