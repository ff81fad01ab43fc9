/*
 * Hex-encodes the SHA-256 digest of a string for use as a directory name.
 */
@file:JvmName("IsoStructureStoreKt")

package de.brasatra.hdsky.media.iso

import java.security.MessageDigest

fun isoHash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
