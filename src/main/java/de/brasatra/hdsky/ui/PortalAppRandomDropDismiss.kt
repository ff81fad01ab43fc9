package de.brasatra.hdsky.ui

/** The random drop notice's dismissal: the view model drops the notice it shows. */
internal class PortalAppRandomDropDismiss(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeRandomDropNotice()
    }
}
