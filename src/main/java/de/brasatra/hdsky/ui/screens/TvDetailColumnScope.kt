/*
 * Stateless receiver for the column's content; item just runs its composable inline.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

internal object TvDetailColumnScope {
    @Composable
    fun item(content: @Composable () -> Unit) = content()
}
