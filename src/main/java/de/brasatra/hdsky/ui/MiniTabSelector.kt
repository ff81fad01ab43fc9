/*
 * Selects a mini-app section by updating the shown section state first and then saving it through
 * saveMiniAppSection.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MiniTabSelector(
    private val context: Context,
    private val miniTab: MutableState<MiniAppSection>
) : (MiniAppSection) -> Unit {
    override fun invoke(section: MiniAppSection) {
        miniTab.value = section
        saveMiniAppSection(context, section)
    }
}
