package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import org.json.JSONObject

/** The library order of the portal account: GET and POST /api/portal/media-library-order, for EmbyLibraryCloudSync. */
class PortalLibraryCloudApi(private val portal: PortalApi) : LibraryCloudApi {
    override suspend fun sessionUid(): Long = portal.session().account.hdskyUid

    override suspend fun fetch(): JSONObject = portal.get("/api/portal/media-library-order")

    override suspend fun upload(body: JSONObject): JSONObject = portal.post("/api/portal/media-library-order", body)
}
