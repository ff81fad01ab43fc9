/*
 * Shows, inside a row, a fixed label text followed by the media item's name.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
private fun RowScope.OnlineSearchLabel(item: EmbyMediaItem) = Text("在线搜索 · ${item.name}")
