/*
 * Shows the overview text, passed through unchanged, as the body of a detail info card under a
 * fixed title.
 */
package de.brasatra.hdsky.ui.screens

internal class OverviewInfoItemContent(
    private val overview: String,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
                DetailInfoCard(
                    title = "简介",
                    body = overview,
                )
    }
}
