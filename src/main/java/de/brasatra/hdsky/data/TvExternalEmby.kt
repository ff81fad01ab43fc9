package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

import java.util.UUID

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun decodeTvExternalAccounts(reply: JSONObject, owner: Long): List<TvExternalAccount> {
    // Owner must be positive, so a reply without hdskyUid, read as 0, is always rejected.
    require(owner > 0 && reply.optLong("hdskyUid") == owner)
    val vault = reply.optJSONObject("vault") ?: return emptyList()
    require(vault.optInt("schema") == 1)
    val accounts = vault.getJSONObject("preferences").getJSONArray("accounts").objects()
    require(accounts.size <= 30)
    val sessions = vault.getJSONObject("sessions")
    // Session keys are matched case-insensitively; an account with no session throws.
    val sessionKeys = sessions.keys().asSequence().associateBy { it.lowercase() }
    val ids = mutableSetOf<String>()
    return accounts.map { account ->
        val id = UUID.fromString(account.getString("id")).toString()
        require(ids.add(id))
        val serverId = account.getString("serverID")
        require(serverId.isNotBlank())
        val session = sessions.getJSONObject(sessionKeys.getValue(id))
        val address = account.getString("address")
        val http = requireNotNull(address.toHttpUrlOrNull())
        // The address must also equal the session's serverURL exactly, as text.
        require(
            http.isHttps &&
                http.username.isEmpty() && http.password.isEmpty() &&
                http.query == null && http.fragment == null &&
                address == session.getString("serverURL"),
        )
        val userId = account.getString("userID")
        val token = session.getString("accessToken")
        require(
            userId.isNotBlank() && token.isNotBlank() &&
                userId == session.getString("userID"),
        )
        TvExternalAccount(
            TvEmbyOrigin(
                id,
                account.optString("label").ifBlank { http.host },
            ),
            EmbySession(
                address,
                token,
                userId,
                session.optString("userName"),
                "hdsky-android",
            ),
        )
    }
}

// Lowercases the provider part before the first '/' so ids compare regardless of its case.
private fun canonical(stored: String) =
    "${stored.substringBefore('/').lowercase()}/${stored.substringAfter('/')}"

@Throws(JSONException::class)
fun mergeTvExternalLayout(existing: JSONArray, edits: Map<String, Boolean>): JSONArray {
    val objects = existing.objects()
    val providerRows = objects.filter { it.optString("id").startsWith("mac-multi/") }
        .associateBy { canonical(it.getString("id").removePrefix("mac-multi/")) }
    val serverRows = objects.filterNot { it.optString("id").startsWith("mac-multi/") }.toMutableList()
    // Edits go after server rows, reusing a stored row's id spelling; otherwise "abc/x" becomes
    // "mac-multi/ABC/x".
    edits.forEach { (key, visible) ->
        val id = providerRows[key]?.getString("id")
            ?: "mac-multi/${key.substringBefore('/').let { if (it == "hdsky") it else it.uppercase() }}/" +
            key.substringAfter('/')
        serverRows.add(JSONObject().put("id", id).put("visible", visible))
    }
    // Unedited provider rows come last; edit keys match only with a lowercase provider.
    objects.filter {
        val id = it.optString("id")
        id.startsWith("mac-multi/") && canonical(id.removePrefix("mac-multi/")) !in edits
    }.let(serverRows::addAll)
    return JSONArray(serverRows)
}
