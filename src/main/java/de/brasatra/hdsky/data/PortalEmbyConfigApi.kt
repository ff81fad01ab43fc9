/*
 * Backs up and restores one Emby config on the portal. Backup returns the server's updatedAtMs,
 * and download wraps the reply in EmbyCloudBackup.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

suspend fun PortalApi.backupEmbyConfig(config: EmbyCloudConfig): Long {
    val root = post("/api/portal/emby-config/backup", JSONObject().put("config", config.toJson()))
    return root.optLong("updatedAtMs")
}

suspend fun PortalApi.downloadEmbyConfig(): EmbyCloudBackup {
    val root = get("/api/portal/emby-config")
    val hasConfig = root.optBoolean("hasConfig")
    return EmbyCloudBackup(
        hasConfig = hasConfig,
        config =
            if (hasConfig) {
                parseEmbyCloudConfig(root.optJSONObject("config"))
            } else {
                null
            },
        updatedAtMs = root.optLong("updatedAtMs"),
    )
}
