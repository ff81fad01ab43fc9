/*
 * Predicate that is true only while foreground and visible, with no playback URL and no playback
 * loading.
 */
package de.brasatra.hdsky.ui

internal class TvHybridControllerFavorites(
    private val controller: TvHybridController
) : () -> Boolean {
    override fun invoke(): Boolean =
        controller.foreground &&
            controller.visible &&
            controller.state.value.playbackUrl == null &&
            !controller.state.value.loadingPlayback
}
