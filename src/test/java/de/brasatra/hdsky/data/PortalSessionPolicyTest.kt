/*
 * Pins shouldResetPortalSession. Only status 401 with the code portal_auth_required, or the expiry
 * message even with surrounding spaces, resets the session. Other 401 codes and any 403 do not.
 */
package de.brasatra.hdsky.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PortalSessionPolicyTest {
    @Test
    fun onlyA401WithTheAuthCodeOrAKnownMessageResetsTheSession() {
        assertTrue(shouldResetPortalSession(401, "", "portal_auth_required"))
        assertTrue(shouldResetPortalSession(401, " 登录已过期，请重新登录 ", ""))
        assertFalse(shouldResetPortalSession(401, "验证码错误", "code_invalid"))
        assertFalse(shouldResetPortalSession(403, "请先登录社区", "portal_auth_required"))
    }
}
