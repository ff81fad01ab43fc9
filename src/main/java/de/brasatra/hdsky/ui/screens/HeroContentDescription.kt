/*
 * Sets the accessibility description to the poster's 1-based position, so index 0 is announced as
 * poster 1.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class HeroContentDescription(
    private val index: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "第 ${index + 1} 张海报"
    }
}
