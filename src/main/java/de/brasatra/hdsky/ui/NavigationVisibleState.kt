package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for the navigation visibility; navigation starts visible. */
internal val NavigationVisibleState: () -> MutableState<Boolean> = {
    mutableStateOf(true)
}
