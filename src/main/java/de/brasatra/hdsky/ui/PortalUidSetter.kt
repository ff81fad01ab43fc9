/*
 * A String callback that forwards each uid it receives to viewModel.setUid.
 */
package de.brasatra.hdsky.ui

class PortalUidSetter(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(uid: String) {
        viewModel.setUid(uid)
    }
}
