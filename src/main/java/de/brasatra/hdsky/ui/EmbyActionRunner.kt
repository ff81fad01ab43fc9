package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one view-model action: a failure ends the loading state and shows its message, then goes to
 * onError; cancellation passes through.
 */
class EmbyActionRunner(
    private val scope: CoroutineScope,
    private val update: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    suspend fun run(action: suspend () -> Unit) {
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            update { it.copy(loading = false, detailLoading = false, error = error.message ?: "操作失败，请重试") }
            onError(error)
        }
    }

    fun launch(action: suspend () -> Unit): Job = scope.launch { run(action) }
}
