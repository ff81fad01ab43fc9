package de.brasatra.hdsky.cast

/**
 * One DLNA renderer from its device description. id is the UDN; controlUrl is the absolute
 * AVTransport control address.
 */
data class DlnaDevice(
    val id: String,
    val name: String,
    val manufacturer: String,
    val modelName: String,
    val controlUrl: String
)
