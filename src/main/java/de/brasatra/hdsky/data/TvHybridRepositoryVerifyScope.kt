/*
 * Re-fetches the session's scope and, on mismatch, deletes its stored proof, cancels the
 * repository and reports the session invalidated.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

// 重新校验作用域；结果不一致或会话已更换时失效 proof、取消同步并抛出 TvHybridUnavailable。
internal class TvHybridRepositoryVerifyScope(private val repository: TvHybridRepository, private val session: EmbySession, private val verified: TvHybridScope) {
    /**
     * Testing the owner after the suspending fetch also catches a session that was swapped while
     * tvVerifyScope ran.
     */
    suspend operator fun invoke() { val scope = tvVerifyScope(repository.api, session); if (scope != verified || repository.owner != session) { repository.scopeStore.invalidate(session); repository.cancel(); repository.invalidated(session); throw TvHybridUnavailable() } }
}
