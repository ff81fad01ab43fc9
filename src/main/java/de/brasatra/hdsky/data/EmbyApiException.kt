/*
 * Exception carrying an Emby API error message plus a status code defaulting to 0.
 */
package de.brasatra.hdsky.data

class EmbyApiException(override val message: String, val statusCode: Int = 0) : Exception(message)
