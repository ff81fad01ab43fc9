/*
 * A suspending two-argument function that passes an action name and a JSON body to
 * viewModel.tvLoginRequest and returns the JSON result unchanged.
 */
package de.brasatra.hdsky.ui

import org.json.JSONObject

class TvLoginRequestFunction(
    private val viewModel: PortalViewModel,
) : suspend (String, JSONObject) -> JSONObject {
    override suspend fun invoke(action: String, body: JSONObject): JSONObject {
        return viewModel.tvLoginRequest(action, body)
    }
}
