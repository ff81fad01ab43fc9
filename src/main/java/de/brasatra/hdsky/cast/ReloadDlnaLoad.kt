/*
 * Loads the spec on a DLNA device at the snapshot's position and play state.
 */
package de.brasatra.hdsky.cast

suspend fun EmbyCastController.reloadDlnaLoad(
  device: DlnaDevice,
  spec: EmbyCastMediaSpec,
  snapshot: EmbyCastController.LocalPlaybackSnapshot,
) {
  dlnaClient.load(device, spec, snapshot.positionMs, snapshot.isPlaying)
}
