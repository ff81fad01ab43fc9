/*
 * Holds the login callback and, inside a lazy list item, shows SiteLoginCard wired to it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SiteLoginItem(
    private val onOpenLogin: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SiteLoginCard(onOpenLogin = onOpenLogin)
    }
}
