/*
 * A String callback that shows each message it receives as a snackbar through showAppSnackbar.
 */
package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SnackbarMessageHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // invoke is not a suspend function, so it launches a coroutine in the given scope for the
        // call and returns at once.
        scope.launch {
            snackbarHostState.showAppSnackbar(message)
        }
    }
}
