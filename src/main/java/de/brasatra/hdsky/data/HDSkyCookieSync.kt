/*
 * Keeps the HDSKY login cookie stored through the site API in step with a copy held by the portal
 * API, each side carrying an update timestamp. replace, clear and backupCurrent write to the
 * portal first and then store the portal's returned timestamp locally. reconcile compares the
 * timestamps and cookies to pick the winning side, and validateLocal checks a kept cookie against
 * the site and removes it everywhere on an auth failure.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.HDSkyCookieCloud

class HDSkyCookieSync(
    private val siteApi: HDSkySiteApi,
    private val portalApi: PortalApi,
) {
    suspend fun replace(cookie: String) {
        require(cookie.isNotBlank()) { "未读取到 HDSKY 登录 Cookie" }
        val oldCookie = siteApi.currentCookie()
        // The cookie is validated and saved locally before the backup, so a failure below has to
        // undo this save.
        siteApi.saveCookieValidated(cookie)
        try {
            val updatedAt = portalApi.backupHDSkyCookie(cookie)
            // Saving again with the portal's timestamp keeps both sides equally old, so a later
            // reconcile sees no difference.
            siteApi.saveCookie(cookie, updatedAt)
        } catch (error: Throwable) {
            // Backup failed: restore the previous local session before rethrowing.
            if (oldCookie.isBlank()) {
                siteApi.clearSession()
            } else {
                siteApi.saveCookie(oldCookie)
            }
            throw error
        }
    }

    suspend fun clear() {
        // The local session is cleared only after the portal call succeeds, using the portal's
        // timestamp.
        val updatedAt = portalApi.clearHDSkyCookie()
        siteApi.clearSession(updatedAt)
    }

    suspend fun backupCurrent() {
        val cookie = siteApi.currentCookie()
        // With no local cookie there is nothing to back up, and the portal is not contacted.
        if (cookie.isBlank()) return
        val updatedAt = portalApi.backupHDSkyCookie(cookie)
        siteApi.saveCookie(cookie, updatedAt)
    }

    suspend fun reconcile(): HDSkyCookieSyncResult {
        val localCookie = siteApi.currentCookie()
        val localUpdatedAt = siteApi.cookieUpdatedAtMs()
        // Any download failure falls back to checking the local cookie alone, with changed left
        // false.
        val cloud = runCatching { portalApi.downloadHDSkyCookie() }
            .getOrElse { return validateLocal(localCookie) }

        // Cloud copy wins when newer, or when equally old but different from the local one.
        if (
            cloud.updatedAtMs > localUpdatedAt ||
            (
                cloud.updatedAtMs == localUpdatedAt &&
                    (cloud.hasCookie != localCookie.isNotBlank() || cloud.cookie != localCookie)
                )
        ) {
            // For example, a cloud copy at 200 against a local one at 100 is saved locally, while
            // a cloud record without a non-blank cookie clears the local session instead.
            return if (cloud.hasCookie && cloud.cookie.isNotBlank()) {
                siteApi.saveCookie(cloud.cookie, cloud.updatedAtMs)
                validateLocal(cloud.cookie, changed = cloud.cookie != localCookie)
            } else {
                siteApi.clearSession(cloud.updatedAtMs)
                HDSkyCookieSyncResult(hasCookie = false, changed = localCookie.isNotBlank())
            }
        }

        if (localCookie.isNotBlank()) {
            val localResult = validateLocal(localCookie)
            if (!localResult.hasCookie) return localResult
            // The cookie is pushed only when the local copy is newer or the cloud holds none, and
            // backup errors propagate out of reconcile.
            if (localUpdatedAt > cloud.updatedAtMs || !cloud.hasCookie) {
                backupCurrent()
            }
            return localResult
        }

        // A blank local cookie with a newer local timestamp is a local logout that the portal has
        // not seen yet.
        if (localUpdatedAt > cloud.updatedAtMs) {
            clear()
        }
        return HDSkyCookieSyncResult(hasCookie = false)
    }

    private suspend fun validateLocal(cookie: String, changed: Boolean = false): HDSkyCookieSyncResult {
        if (cookie.isBlank()) return HDSkyCookieSyncResult(hasCookie = false, changed = changed)
        // Any exception from validateSession is captured here instead of being thrown.
        val error = runCatching { siteApi.validateSession() }.exceptionOrNull()
        return when {
            error == null -> HDSkyCookieSyncResult(hasCookie = true, changed = changed)
            error is HDSkyAuthRequiredException -> {
                // If clearing the portal fails, the local session is still cleared, without a
                // timestamp.
                runCatching { clear() }.onFailure { siteApi.clearSession() }
                HDSkyCookieSyncResult(
                    hasCookie = false,
                    changed = true,
                    error = "HDSKY Cookie 已失效，请重新登录",
                )
            }
            else -> HDSkyCookieSyncResult(
                hasCookie = true,
                changed = changed,
                error = error.message,
            )
        }
    }
}
