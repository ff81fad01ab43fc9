/*
 * Cancels the pending next-episode countdown by marking it cancelled and clearing the remaining
 * count to null.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class NextCancelHandler(
    private val nextCancelled: MutableState<Boolean>,
    private val nextCountdown: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        nextCancelled.value = true
        nextCountdown.value = null
    }
}
