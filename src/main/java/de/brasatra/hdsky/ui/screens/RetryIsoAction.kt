/*
 * Clears the shared ISO failure message, then increments the retry counter, which serves as the
 * retry trigger.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class RetryIsoAction(
    private val isoFailure: MutableState<String?>,
    private val isoRetry: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        isoFailure.value = null
        isoRetry.value = isoRetry.value + 1
    }
}
