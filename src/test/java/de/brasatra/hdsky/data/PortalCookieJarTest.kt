/*
 * Checks that PortalCookieJar keeps the portal's session cookie across jar instances built from
 * the same context, and drops it when the server expires it or its lifetime runs out. Requests go
 * through a plain OkHttpClient with the jar installed, so the jar is exercised without PortalApi.
 * Sign-in takes two calls. auth/start makes the server log a code, which lastSignInCode reads from
 * printed. auth/verify with that code returns the CSRF token.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.lastSignInCode
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class PortalCookieJarTest {
    private val portal = PortalStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun stop() = portal.close()

    /**
     * Builds a fresh client around the given jar for each call. A null body means a GET, otherwise
     * a JSON POST. Returns the status code and the parsed JSON body, and throws if the body is not
     * JSON. The CSRF header is sent empty unless a token is given.
     */
    private fun call(jar: PortalCookieJar, path: String, body: JSONObject? = null, csrf: String = ""): Pair<Int, JSONObject> {
        val request = Request.Builder().url(portal.url + path).header("X-HDSky-Client", "app").header("X-CSRF-Token", csrf)
        if (body != null) request.post(body.toString().toRequestBody("application/json".toMediaType()))
        return OkHttpClient.Builder().cookieJar(jar).build().newCall(request.build()).execute()
            .use { it.code to JSONObject(it.body!!.string()) }
    }

    @Test
    fun theSessionCookieOutlivesTheJarAndGoesWithTheSignOut() {
        val printed = mutableListOf<String>()
        portal.log = { printed += it }
        val jar = PortalCookieJar(context)
        call(jar, "/api/portal/auth/start", JSONObject().put("hdskyUid", "10001"))
        val code = lastSignInCode(printed)
        // This token is kept because the logout call later needs it.
        val csrf = call(jar, "/api/portal/auth/verify", JSONObject().put("hdskyUid", "10001").put("code", code)).second.getString("csrfToken")

        // A new jar, as after a restart of the app, reads the persisted session cookie.
        val restarted = PortalCookieJar(context)
        assertEquals(10001L, call(restarted, "/api/portal/session").second.getJSONObject("profile").getJSONObject("account").getLong("hdskyUid"))

        // The server's expired cookie removes it, so the next start is signed out.
        assertEquals(200, call(restarted, "/api/portal/auth/logout", JSONObject(), csrf).first)
        // A fresh jar after logout has no session cookie, so the session call gets 401.
        assertEquals(401, call(PortalCookieJar(context), "/api/portal/session").first)
    }

    @Test
    fun anExpiredCookieIsNotSent() {
        val printed = mutableListOf<String>()
        portal.log = { printed += it }
        // The session lives one second; the later sleep of 1.1 seconds outlasts it.
        portal.sessionTtlMs = 1_000
        val jar = PortalCookieJar(context)
        call(jar, "/api/portal/auth/start", JSONObject().put("hdskyUid", "10002"))
        val code = lastSignInCode(printed)
        call(jar, "/api/portal/auth/verify", JSONObject().put("hdskyUid", "10002").put("code", code))
        Thread.sleep(1_100)
        // Without a cookie the portal asks for a sign-in, rather than reporting an expired session.
        assertEquals("请先使用 HDSky UID 登录", call(PortalCookieJar(context), "/api/portal/session").second.getString("error"))
    }
}
