/*
 * Draws one cast card for a lazy row: a 100dp-wide clickable column with a portrait, or a
 * placeholder panel when there is no image URL, then the name and, if present, the role. The class
 * holds the person list and search callback, and its invoke is called once per item index to look
 * up and render that person.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.tvClickable

internal class CastItemContent(
    private val items: List<EmbyPerson>,
    private val onSearchActor: (EmbyPerson) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val person = items[index]
        Column(
            modifier = Modifier
                .width(100.dp)
                .tvClickable(onClick = remember(onSearchActor, person) { { onSearchActor(person) } }),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty or whitespace-only URL counts as no image, so the placeholder panel is
            // shown instead.
            if (person.imageUrl.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.76f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(HDSkyPanel),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("演员", color = HDSkyMuted, fontSize = 12.sp)
                }
            } else {
                // This uses the same 0.76 ratio and 10dp corners as the placeholder so cards line
                // up: at 100dp width the image is about 131.6dp tall (100 / 0.76), and Crop fills
                // that box.
                AsyncImage(
                    model = person.imageUrl,
                    contentDescription = person.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.76f)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            // The name is always shown on a single line and ellipsized if too long.
            Text(
                person.name,
                color = HDSkyText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank role adds no line, so such a card ends after the name.
            person.role.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
