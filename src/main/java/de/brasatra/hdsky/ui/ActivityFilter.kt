/*
 * Predicate that accepts only Android Activity instances; null and every other value fail.
 */
package de.brasatra.hdsky.ui

import android.app.Activity

private object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
