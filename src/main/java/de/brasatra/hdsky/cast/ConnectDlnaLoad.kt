package de.brasatra.hdsky.cast

/**
 * Loads the given media spec on a DLNA device, starting at the snapshot's position.
 */
suspend fun EmbyCastController.connectDlnaLoad(
  device: DlnaDevice,
  spec: EmbyCastMediaSpec,
  snapshot: EmbyCastController.LocalPlaybackSnapshot,
) {
  // Position and play state come from the same snapshot, so they describe one moment.
  dlnaClient.load(device, spec, snapshot.positionMs, snapshot.isPlaying)
}
