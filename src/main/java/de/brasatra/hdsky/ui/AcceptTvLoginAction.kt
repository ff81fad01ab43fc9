/*
 * A one-argument callable that forwards the JSON login data it receives to
 * viewModel.acceptTvLogin.
 */
package de.brasatra.hdsky.ui

import org.json.JSONObject

class AcceptTvLoginAction(
    private val viewModel: PortalViewModel,
) : (JSONObject) -> Unit {
    override fun invoke(loginData: JSONObject) {
        viewModel.acceptTvLogin(loginData)
    }
}
