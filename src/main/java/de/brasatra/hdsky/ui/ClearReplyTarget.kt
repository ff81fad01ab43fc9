/*
 * Wraps GameChatController.clearReplyTarget as a no-argument callback and forwards each invocation
 * unchanged.
 */
package de.brasatra.hdsky.ui

internal class ClearReplyTarget(
    private val controller: GameChatController,
) : () -> Unit {
    override fun invoke() {
        controller.clearReplyTarget()
    }
}
