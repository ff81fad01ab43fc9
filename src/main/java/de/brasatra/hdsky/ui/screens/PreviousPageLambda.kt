/*
 * Takes a page counter and returns a callback that subtracts one from it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState

private val PreviousPageLambda =
    { page: MutableIntState -> { page.intValue -= 1 } }
