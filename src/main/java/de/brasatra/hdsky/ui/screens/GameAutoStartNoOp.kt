package de.brasatra.hdsky.ui.screens

/**
 * Discards the completion flag, so a failure gets no reaction.
 */
private object GameAutoStartNoOp : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = Unit
}
