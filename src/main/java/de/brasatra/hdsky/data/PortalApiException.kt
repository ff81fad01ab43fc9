/*
 * Exception carrying a message, status code and optional code string.
 */
package de.brasatra.hdsky.data

class PortalApiException(
    override val message: String,
    val statusCode: Int,
    val code: String = "",
) : Exception(message)
