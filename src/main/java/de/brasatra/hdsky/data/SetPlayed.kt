/*
 * Marks or unmarks an item as played for the session's user.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

suspend fun EmbyApi.setPlayedRequest(
    session: EmbySession,
    itemId: String,
    played: Boolean,
): JSONObject {
    val path = "Users/${session.userId}/PlayedItems/$itemId"
    // Marking sends POST with an empty JSON object, and unmarking sends DELETE with no body, both
    // to the same path.
    val body = if (played) JSONObject() else null
    return request(
        endpoint(session.serverUrl, path),
        if (played) "POST" else "DELETE",
        body,
        session,
    )
}
