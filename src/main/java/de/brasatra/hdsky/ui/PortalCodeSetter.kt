/*
 * A String callback that forwards each code it receives to viewModel.setCode.
 */
package de.brasatra.hdsky.ui

class PortalCodeSetter(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.setCode(code)
    }
}
