/*
 * Callback that copies an OkHttp response's status code, success flag and parsed JSON root into
 * shared Ref holders, so code holding the same Refs sees the results after invoke runs.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.data.directory.TvDirectoryTransport

import java.io.InputStreamReader

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

import okhttp3.Response

import org.json.JSONObject

internal class PortalApiRequestResponseHandler(
    val statusCode: Ref.IntRef,
    val successful: Ref.BooleanRef,
    val root: Ref.ObjectRef<JSONObject>,
    val directoryRequest: Boolean,
    val scope: CoroutineScope,
    val body: JSONObject?,
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        statusCode.element = response.code
        successful.element = response.isSuccessful
        // The stream limit is 8 MiB when the request body's phase is summary-detail and 16 MiB
        // otherwise, including when body is null.
        root.element = if (directoryRequest) {
            // Directory responses are read through a size-bounded stream
            val parsed = response.body?.byteStream()?.use { input ->
                TvHybridJson.read(
                    InputStreamReader(
                        TvDirectoryTransport.bounded(
                            input,
                            if (body?.optString("phase") == "summary-detail") 8L * 1024 * 1024 else 16L * 1024 * 1024
                        ),
                        Charsets.UTF_8
                    )
                )
            }
            // On the directory path, a missing response body yields an empty object; on the other
            // path, a missing or unparsable body does too.
            parsed ?: JSONObject()
        } else runCatching { JSONObject(response.body?.string() ?: "") }.getOrDefault(JSONObject())
    }
}
