/*
 * Sends game commands to the portal. setGameAutoStart picks an endpoint by game kind and parses
 * the reply into a GameSnapshot. showhandAction picks an endpoint from the action string, builds
 * the payload with a fresh request key, and returns the raw reply JSON.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame
import org.json.JSONObject
import java.util.UUID

suspend fun PortalApi.setGameAutoStart(
    kind: GameKind,
    enabled: Boolean,
    amount: Long,
    rounds: Int,
): GameSnapshot {
    val path =
        when (kind) {
            GameKind.ZHAJINHUA -> "/api/portal/zhajinhua/auto-start"
            GameKind.SHOWHAND -> "/api/portal/showhand/auto-start"
            GameKind.TENHALF -> "/api/portal/tenhalf/auto-start"
            else -> error("该游戏不支持自动开局")
        }
    val root = post(
        path,
        JSONObject()
            .put("enabled", enabled)
            .put("amount", amount)
            .put("rounds", rounds),
    )
    return parseGame(root, kind)
}

suspend fun PortalApi.showhandAction(
    action: String,
    amount: Long,
    roundId: Long,
): JSONObject {
    val path =
        when (action) {
            "start" -> "/api/portal/showhand/start"
            "join" -> "/api/portal/showhand/join"
            else -> "/api/portal/showhand/action"
        }
    val payload = JSONObject().put("requestKey", portalGameRequestKey())
    when (action) {
        "start" -> payload.put("ante", amount)
        "join" -> payload.put("roundId", roundId)
        else -> payload.put("action", action).put("roundId", roundId)
    }
    return post(path, payload)
}

/**
 * Makes "android_" followed by 32 hex characters from a UUID with its dashes removed. Each call
 * makes a new key.
 */
private fun portalGameRequestKey(): String =
    "android_" + UUID.randomUUID().toString().replace("-", "")
