/*
 * Stateless single-instance function object that returns a downloader server's id.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderServer

private object ServerIdSelector : (DownloaderServer) -> String {
    override fun invoke(server: DownloaderServer): String = server.id
}
