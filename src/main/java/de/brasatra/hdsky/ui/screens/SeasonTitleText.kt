/*
 * Labels a season group by its number key, with key 0 shown as the specials group.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.EmbySeason

@Composable
private fun SeasonTitleText(entry: Map.Entry<Int, List<EmbySeason>>) { Text(if (entry.key == 0) "特别篇" else "第 ${entry.key} 季") }
