package de.brasatra.hdsky.data

/**
 * This never overwrites an existing cloud copy.
 */
fun shouldAutoBackupEmbyCloud(
    localExists: Boolean,
    localSessionValid: Boolean,
    cloudExists: Boolean,
): Boolean = localExists && localSessionValid && !cloudExists

/**
 * This never replaces an existing local config.
 */
fun shouldRestoreEmbyCloud(localExists: Boolean, cloudExists: Boolean): Boolean =
    cloudExists && !localExists
