/*
 * Calls onShuffleChanged with the opposite of the shuffleEnabled value captured at construction.
 */
package de.brasatra.hdsky.ui.screens

private class QueueShuffleToggleLambda(private val onShuffleChanged: (Boolean) -> Unit,private val shuffleEnabled: Boolean) : () -> Unit {
    override fun invoke() {
        onShuffleChanged(!shuffleEnabled)
    }
}
