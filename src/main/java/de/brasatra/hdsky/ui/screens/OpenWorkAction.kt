/*
 * Binds one work to an open callback so it can run later without arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.TvEmbyWork

private class OpenWorkAction(
    private val onOpen: (TvEmbyWork) -> Unit,
    private val row: TvEmbyWork,
) : () -> Unit {
    override fun invoke() = onOpen(row)
}
