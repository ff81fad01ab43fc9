package de.brasatra.hdsky.cast

private const val TAG = "HDSkyCast"
/**
 * DLNA status is polled less often than cast progress: 1.5 s versus 1 s.
 */
private const val DLNA_PROGRESS_INTERVAL_MS = 1_500L
private const val MAX_DLNA_STATUS_FAILURES = 3
private const val CAST_PROGRESS_INTERVAL_MS = 1_000L
