/*
 * Reads a response body as JSON for fetchHybridRaw.
 */
package de.brasatra.hdsky.data

import okhttp3.Response
import org.json.JSONObject

internal object HybridRawBodyReader : (Response) -> JSONObject {
    override fun invoke(response: Response): JSONObject {
        // A failure status throws with the code attached. A missing body or a null parse result
        // throws without one.
        if (!response.isSuccessful) throw EmbyApiException("Emby 请求失败 (${response.code})", response.code)
        return response.body?.charStream()?.use { TvHybridJson.read(it) }
            ?: throw EmbyApiException("Emby 响应为空")
    }
}
