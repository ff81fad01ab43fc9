/*
 * Sends a stop command to the DLNA device through the controller's client.
 */
package de.brasatra.hdsky.cast

suspend fun EmbyCastController.stopAndDisconnectStop(
  device: DlnaDevice,
) {
  dlnaClient.stop(device)
}
