/*
 * Extension calls on PortalApi that sync downloader server settings with the portal. Backup turns
 * local DownloaderServer entries into JSON and posts them. Fetch and download both pass the reply
 * through parseCloudConfigs. Delete posts only ids. toLocalDownloaderServer turns a parsed cloud
 * entry back into a local server with a normalized URL.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.CloudDownloaderConfig
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * If the reply has no "configs" array, the result is an empty list.
 */
suspend fun PortalApi.fetchCloudDownloaderConfigs(): List<CloudDownloaderConfig> =
    parseCloudConfigs(get("/api/portal/downloader-configs").optJSONArray("configs"))

/**
 * The kind is sent by its enum name, because parseCloudConfigs reads it back with valueOf. The
 * local server id is not sent, so the portal assigns its own numeric ids.
 */
suspend fun PortalApi.backupCloudDownloaderConfigs(servers: List<DownloaderServer>) {
    val array = JSONArray()
    servers.forEach { server ->
        array.put(
            JSONObject()
                .put("kind", server.kind.name)
                .put("name", server.name)
                .put("url", server.url)
                .put("username", server.username)
                .put("password", server.password)
                .put("group", server.group)
                .put("hideUrl", server.hideUrl)
                .put("isDefault", server.isDefault),
        )
    }
    post("/api/portal/downloader-configs/backup", JSONObject().put("servers", array))
}

suspend fun PortalApi.downloadCloudDownloaderConfigs(ids: List<Long>): List<CloudDownloaderConfig> {
    val root = post(
        "/api/portal/downloader-configs/download",
        JSONObject().put("ids", JSONArray(ids)),
    )
    // The download reply lists its entries under "servers", not under the "configs" key that fetch
    // reads.
    return parseCloudConfigs(root.optJSONArray("servers"))
}

suspend fun PortalApi.deleteCloudDownloaderConfigs(ids: List<Long>) {
    post("/api/portal/downloader-configs/delete", JSONObject().put("ids", JSONArray(ids)))
}

/**
 * Bad entries are skipped without error: items that are not objects, kinds that valueOf rejects,
 * an id of 0 or less (optLong gives 0 when the key is missing), or a name or url that is blank
 * after trimming. For example, an entry with id 0 and a valid name is dropped.
 */
private fun parseCloudConfigs(array: JSONArray?): List<CloudDownloaderConfig> {
    if (array == null) return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val kind = runCatching { DownloaderKind.valueOf(item.optString("kind")) }.getOrNull()
                ?: continue
            val id = item.optLong("id")
            val name = item.optString("name").trim()
            val url = item.optString("url").trim()
            if (id <= 0L || name.isBlank() || url.isBlank()) continue
            add(
                CloudDownloaderConfig(
                    id = id,
                    kind = kind,
                    name = name,
                    url = url,
                    username = item.optString("username"),
                    password = item.optString("password"),
                    group = item.optString("group", "default").ifBlank {
                        "default"
                    },
                    hideUrl = item.optBoolean("hideUrl"),
                    isDefault = item.optBoolean("isDefault"),
                ),
            )
        }
    }
}

/**
 * With no existingId, every call makes a new random UUID, so importing the same entry twice gives
 * two local servers. Pass an existing id to replace a server.
 */
fun CloudDownloaderConfig.toLocalDownloaderServer(
    existingId: String = UUID.randomUUID().toString(),
) = DownloaderServer(
    id = existingId,
    kind = kind,
    name = name,
    url = normalizeDownloaderUrl(url),
    username = username,
    password = password,
    group = group,
    hideUrl = hideUrl,
    isDefault = isDefault,
)
