/*
 * Fetches the UserData object for each given item id from the server in batches and returns the
 * objects keyed by id in first-seen order. Each batch is one request for up to 100 ids. A 401 or
 * 403 response clears the repository's hybrid state for the session. Any mismatch between the
 * requested and returned ids fails with IllegalArgumentException.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

private class UserDataLoader(
    private val ids: List<String>,
    private val repository: TvHybridRepository,
    private val session: EmbySession,
) {
    suspend operator fun invoke(): LinkedHashMap<String, JSONObject> {
        val result = linkedMapOf<String, JSONObject>()
        // Duplicates are removed first so that the per-id checks below can hold. For example, 250
        // ids give batches of 100, 100 and 50, and cancellation is checked before each request.
        ids.distinct().chunked(100).forEach { batch ->
            currentCoroutineContext().ensureActive()
            val page = try {
                repository.api.hybridRaw(
                    session,
                    "Users/${session.userId}/Items",
                    mapOf(
                        "Ids" to batch.joinToString(","),
                        "Recursive" to "true",
                        "Fields" to "UserData",
                        "EnableUserData" to "true",
                        "EnableImages" to "false",
                        "Limit" to "100",
                    ),
                )
            } catch (error: EmbyApiException) {
                if (error.statusCode !in setOf(401, 403)) throw error
                // Access was revoked: drop the cached scope and disable hybrid mode for this session.
                repository.scopeStore.invalidate(session)
                repository.cancel()
                repository.invalidated(session)
                throw TvHybridUnavailable()
            }
            // Every returned item must belong to the batch, once, and every requested id must come back.
            objects(page.getJSONArray("Items")).forEach { item ->
                val id = item.getString("Id")
                require(id in batch && id !in result)
                // An item without UserData maps to an empty object, so every id still gets an
                // entry.
                result[id] = item.optJSONObject("UserData") ?: JSONObject()
            }
            require(batch.all(result::containsKey)) { "媒体权限或目录已变化" }
        }
        return result
    }
}
