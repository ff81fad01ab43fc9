/*
 * Turns the media info flag on when invoked; it never sets it back to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowMediaInfoHandler(
    private val mediaInfoVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mediaInfoVisible.value = true
    }
}
