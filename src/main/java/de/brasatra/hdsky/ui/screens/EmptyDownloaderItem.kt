/*
 * Wraps EmptyDownloaderCard as a lazy-list item and forwards only the add-server callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EmptyDownloaderItem(
    private val onOpenAddServer: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyDownloaderCard(onOpenAddServer = onOpenAddServer)
    }
}
