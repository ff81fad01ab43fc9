/*
 * No-argument callback that calls GameChatController.send once per invocation and passes no
 * message text itself.
 */
package de.brasatra.hdsky.ui

private class SendGameChat(
    private val controller: GameChatController,
) : () -> Unit {
    override fun invoke() {
        controller.send()
    }
}
