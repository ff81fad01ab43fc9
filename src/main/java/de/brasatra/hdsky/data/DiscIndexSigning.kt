/*
 * Signs disc-index requests and verifies responses with HMAC-SHA256 keyed by the token, as
 * lowercase hex. Requests sign timestamp, nonce and path lines plus the body; responses sign only
 * timestamp and nonce lines plus the body, after nonce and clock checks.
 */
package de.brasatra.hdsky.data

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

fun signDiscIndexRequest(
    token: String,
    timestamp: String,
    nonce: String,
    path: String,
    body: ByteArray
): String {
    // Each field ends with a newline, so the body bytes follow the path directly.
    val prefix = "$timestamp\n$nonce\n$path\n".toByteArray(StandardCharsets.UTF_8)
    return hmacSha256(token, prefix + body)
}

fun verifyDiscIndexResponse(
    token: String,
    expectedNonce: String,
    timestamp: String,
    nonce: String,
    signature: String,
    body: ByteArray,
    nowEpochSeconds: Long = Instant.now().epochSecond
): Boolean {
    if (nonce != expectedNonce) return false
    val ts = timestamp.toLongOrNull() ?: return false
    // Reject responses whose timestamp is more than 90 seconds away from now
    if (abs(nowEpochSeconds - ts) > 90L) return false
    val prefix = "$timestamp\n$nonce\n".toByteArray(StandardCharsets.UTF_8)
    val expected = hmacSha256(token, prefix + body)
    // MessageDigest.isEqual compares the hex text in constant time; lowercasing lets uppercase hex
    // signatures match.
    return MessageDigest.isEqual(
        expected.toByteArray(Charsets.UTF_8),
        signature.lowercase().toByteArray(Charsets.UTF_8)
    )
}

private fun hmacSha256(token: String, value: ByteArray): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(token.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
    // Each byte becomes two hex digits, so the result is always 64 characters.
    return mac.doFinal(value).joinToString("") { "%02x".format(it) }
}
