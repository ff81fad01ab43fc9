/*
 * Boolean callback that forwards the active flag to GameChatController.setActive for both true and
 * false.
 */
package de.brasatra.hdsky.ui

private class SetChatActive(
    private val controller: GameChatController,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        controller.setActive(active)
    }
}
