/*
 * Builds hex SHA-256 names for TV cache data from server key, user id and scope roots.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import java.security.MessageDigest

/**
 * Roots are sorted, so [b, a] and [a, b] give one identity; the token is left out here but
 * included in the legacy identity.
 */
fun tvPublicCacheIdentity(session: EmbySession, scope: TvHybridScope): String =
    tvCacheHash("${scope.serverKey}|${session.userId}|${scope.roots.sorted().joinToString(",")}")

fun tvLegacyDirectoryIdentity(
    session: EmbySession,
    scope: TvHybridScope,
): String =
    tvCacheHash(
        "${scope.serverKey}|${session.userId}|${session.accessToken}|${
            scope.roots.sorted().joinToString(",")
        }",
    )

fun tvCacheHash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }
