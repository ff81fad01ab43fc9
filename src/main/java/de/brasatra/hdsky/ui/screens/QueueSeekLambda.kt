package de.brasatra.hdsky.ui.screens

private class QueueSeekLambda(
    private val onSeekTo: (Long) -> Unit,
    private val duration: Long
) : (Float) -> Unit {
    /**
     * fraction is a share of duration, so 0.5 × 200000 seeks to 100000.
     */
    override fun invoke(fraction: Float) {
        onSeekTo((duration * fraction).toLong())
    }
}
