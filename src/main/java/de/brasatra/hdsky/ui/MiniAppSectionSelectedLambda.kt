package de.brasatra.hdsky.ui

import android.content.Context

import androidx.compose.runtime.MutableState

private class MiniAppSectionSelectedLambda(private val context: Context, private val miniTab: MutableState<MiniAppSection>) : (MiniAppSection) -> Unit {
    override fun invoke(target: MiniAppSection) {
        miniTab.value = target
        // Saves after the state write, so the saved value always equals target.
        saveMiniAppSection(context, miniTab.value)
    }
}
