package de.brasatra.hdsky.ui.screens

private class QueueSeekLambda(
    private val onSeekTo: (Long) -> Unit,
    private val duration: Long
) : (Float) -> Unit {
    /**
     * p1 is a fraction of duration, so 0.5 × 200000 seeks to 100000.
     */
    override fun invoke(p1: Float) {
        onSeekTo((duration * p1).toLong())
    }
}
