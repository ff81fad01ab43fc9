/*
 * Seeks the DLNA device to the target position, in milliseconds.
 */
package de.brasatra.hdsky.cast

suspend fun EmbyCastController.seekToTarget(device: DlnaDevice, target: Long) {
  dlnaClient.seek(device, target)
}
