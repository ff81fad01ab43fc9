/*
 * Checked exception type that carries only a message string, with no cause attached.
 */
package de.brasatra.hdsky.data

class DownloaderApiException(message: String) : Exception(message)
