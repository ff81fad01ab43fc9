/*
 * Turns a load failure into a message through the shared directory reporter.
 */
package de.brasatra.hdsky.ui

internal suspend fun TvHybridController.reportLoadFailure(error: Exception): String =
    reportTvDirectoryFailure(app, error)
