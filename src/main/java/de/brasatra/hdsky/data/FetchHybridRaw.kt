/*
 * Runs a request on the hybrid client and parses its body through HybridRawBodyReader.
 */
package de.brasatra.hdsky.data

import okhttp3.Request
import org.json.JSONObject

private suspend fun EmbyApi.fetchHybridRaw(request: Request): JSONObject {
    val call = hybridClient.newCall(request)
    return call.useCancellableResponse(HybridRawBodyReader)
}
