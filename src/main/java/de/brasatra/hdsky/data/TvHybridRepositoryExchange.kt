/*
 * Forwards a JSON payload to the repository for one session, but check throws
 * IllegalStateException unless that session is still the repository's owner.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

import org.json.JSONObject

// 仅在会话仍为当前 owner 时交换数据。
internal class TvHybridRepositoryExchange(private val repository: TvHybridRepository, private val session: EmbySession) {
    suspend operator fun invoke(payload: JSONObject): JSONObject { check(repository.owner == session); return repository.exchange(session, payload) }
}
