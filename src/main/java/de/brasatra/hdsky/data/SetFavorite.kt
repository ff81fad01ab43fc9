/*
 * Marks or unmarks an item as a favourite for the session's user.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

suspend fun EmbyApi.setFavoriteRequest(
    session: EmbySession,
    itemId: String,
    favorite: Boolean,
): JSONObject {
    val path = "Users/${session.userId}/FavoriteItems/$itemId"
    // Marking sends POST with an empty JSON object, and unmarking sends DELETE with no body, both
    // to the same path.
    val body = if (favorite) JSONObject() else null
    return request(
        endpoint(session.serverUrl, path),
        if (favorite) "POST" else "DELETE",
        body,
        session,
    )
}
