/*
 * Hides the confirmation, then calls onSubmit, so the state is already false if onSubmit throws.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class SubmitBet(
    private val onSubmit: () -> Unit,
    private val confirmVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmVisible.value = false
        onSubmit()
    }
}
