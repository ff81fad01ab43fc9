/*
 * Sends each draft string unchanged to GameChatController.setDraft, whereas SetChatDraft targets
 * the view model instead.
 */
package de.brasatra.hdsky.ui

private class SetGameChatDraft(
    private val controller: GameChatController,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        controller.setDraft(draft)
    }
}
