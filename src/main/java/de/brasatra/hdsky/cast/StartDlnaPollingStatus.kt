package de.brasatra.hdsky.cast

/**
 * Fetches the current playback status from the DLNA device.
 */
suspend fun EmbyCastController.startDlnaPollingStatus(
  device: DlnaDevice,
): DlnaPlaybackStatus? {
  // A null status is returned as is for the caller to handle.
  return dlnaClient.status(device)
}
