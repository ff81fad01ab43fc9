package de.brasatra.hdsky.cast

/**
 * Fetches the current playback status from the DLNA device.
 */
suspend fun EmbyCastController.startDlnaPollingStatus(
  device: DlnaDevice,
): DlnaPlaybackStatus? {
  // The client always returns a status; a failed read throws instead.
  return dlnaClient.status(device)
}
