/*
 * Shows the genres in a detail info card under a fixed title, so ["Rock", "Jazz"] becomes the body
 * "Rock · Jazz".
 */
package de.brasatra.hdsky.ui.screens

internal class GenresInfoItemContent(
    private val genres: List<String>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
                DetailInfoCard(
                    title = "流派",
                    body = genres.joinToString(" · "),
                )
    }
}
