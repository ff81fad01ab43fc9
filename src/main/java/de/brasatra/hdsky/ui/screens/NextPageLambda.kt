/*
 * Takes a page counter and returns a callback that adds one to it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState

private val NextPageLambda =
    { page: MutableIntState -> { page.intValue += 1 } }
