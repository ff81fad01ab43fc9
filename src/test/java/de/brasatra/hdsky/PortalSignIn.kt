package de.brasatra.hdsky

import de.brasatra.hdsky.data.PortalApi

/** The sign-in code that the portal stand-in printed last into [printed], as the site message would carry it. */
fun lastSignInCode(printed: List<String>): String =
    Regex("验证码是 (\\d{6})").findAll(synchronized(printed) { printed.joinToString() }).last().groupValues[1]

/** Signs in as [uid] the way a user does: asks for the code, reads it from the stand-in's output, verifies it. */
suspend fun PortalApi.signInAs(uid: String, printed: List<String>) {
    authStart(uid)
    authVerify(uid, lastSignInCode(printed))
}
