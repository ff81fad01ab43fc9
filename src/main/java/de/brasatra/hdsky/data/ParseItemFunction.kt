/*
 * Wraps EmbyApi.parseItem as a two-argument function value, so it can be passed wherever such a
 * function is expected.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

private class ParseItemFunction(
    private val api: EmbyApi,
) : (JSONObject, EmbySession) -> EmbyMediaItem {
    override fun invoke(item: JSONObject, session: EmbySession): EmbyMediaItem = api.parseItem(item, session)
}
