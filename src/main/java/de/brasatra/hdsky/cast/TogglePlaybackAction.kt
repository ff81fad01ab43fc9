/*
 * Pauses the DLNA device when shouldPause is true, and otherwise resumes it.
 */
package de.brasatra.hdsky.cast

suspend fun EmbyCastController.togglePlaybackAction(
  shouldPause: Boolean,
  device: DlnaDevice,
) {
  if (shouldPause) {
    dlnaClient.pause(device)
  } else {
    dlnaClient.play(device)
  }
}
