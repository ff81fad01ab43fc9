/*
 * Suspending contract: session user id, fetching JSON, and uploading JSON for a reply.
 */
package de.brasatra.hdsky.ui

import org.json.JSONObject

interface LibraryCloudApi {
    suspend fun sessionUid(): Long
    suspend fun fetch(): JSONObject
    suspend fun upload(body: JSONObject): JSONObject
}
